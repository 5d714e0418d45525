/*
 * Queries the billing client for the details of one hardcoded subscription SKU and stores the
 * match on owner.skuDetails. The query runs on Dispatchers.IO. The method returns null if
 * billingClient is null. It leaves skuDetails unchanged unless the response code is OK and the
 * returned list is non-null and holds that SKU.
 */
package app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SkuDetailsQuery(private val owner: BillingUtils) {

    suspend fun query(): Unit? {
        var skuList: MutableList<String> = mutableListOf("com.turboweather.premium.month")

        var params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
        params.setType(BillingClient.SkuType.SUBS)

        var skuDetailsResult = withContext(Dispatchers.IO) {
            owner.billingClient?.querySkuDetails(params.build())
        }

        return skuDetailsResult?.let { result ->
            val skuDetailsList = result.skuDetailsList
            if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (skuDetails in skuDetailsList) {
                    val sku = skuDetails.sku
                    if ("com.turboweather.premium.month" == sku) {
                        owner.skuDetails = skuDetails
                    }
                }
            }
        }
    }

}
