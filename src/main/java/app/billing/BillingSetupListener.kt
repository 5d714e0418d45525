/*
 * Restores subscription state once the billing client connects. A successful setup launches a
 * coroutine in the activity's lifecycleScope. It loads SKU details, reads owned subscriptions, and
 * acknowledges each purchased monthly one through BillingUtils. It then either activates premium
 * or clears the "na" preference. context must be the MainActivity, and BillingUtils.billingClient
 * must already be set.
 */
package app.billing

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.miriro.weather.MainActivity
import kotlinx.coroutines.launch

class BillingSetupListener(val billing: BillingUtils, val context: Context?) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // 0 is the billing library's OK code; any other result does nothing, and the empty
        // disconnect handler means there is no reconnect.
        if (billingResult.responseCode == 0) {
            // set the query for the active subscriptions query
            (context as MainActivity).lifecycleScope.launch {
                getSubscriptionStatus()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
    }

    private suspend fun getSubscriptionStatus() {
        billing.querySkuDetails()
        var subscriptionStatus = false
        // A null result or null purchase list skips both branches below, leaving "na" as it was.
        val result: Purchase.PurchasesResult? = billing.billingClient?.queryPurchases("subs")
        result?.purchasesList?.let { p ->
            val subscriptions = listOf("com.turboweather.premium.month")
            for (sub in p) {
                if (sub.sku in subscriptions) {
                    // 1 is the library's PURCHASED state, so pending purchases neither count as
                    // active nor get acknowledged.
                    if (sub.purchaseState == 1) {
                        billing.checkPremium(sub)
                        subscriptionStatus = true
                    }
                }
            }
            if (subscriptionStatus) {
                // Passing null means activateSubscription skips the Facebook StartTrial event for
                // this restored purchase.
                billing.activateSubscription(null)
            } else {
                // With no active subscription found, "na" is reset to false, but only written when
                // it is currently true.
                if (WeatherPrefs.instance.getNa()) {
                    WeatherPrefs.instance.prefs.edit().apply {
                        putBoolean("na", false)
                        apply()
                        commit()
                    }
                }
            }
        }
    }
}
