// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x), which is not served here.
// Only the members the app calls; see stubs/README section in the project README.
package com.android.billingclient.api

import k.c.a.a.d

/** billing-ktx's result of a product query. */
class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

/** billing-ktx: the products of the catalogue named in params. */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult = (this as d).querySkuDetails(params)

/** billing-ktx: acknowledges a purchase the client holds. */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = (this as d).acknowledgePurchase(params)
