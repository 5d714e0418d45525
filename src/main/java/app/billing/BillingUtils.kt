/*
 * Handles purchases of the single monthly subscription. The billing client calls
 * onPurchasesUpdated after a purchase flow; that path activates premium and acknowledges the
 * purchase. BillingSetupListener uses querySkuDetails, checkPremium and activateSubscription to
 * restore state at startup. billingClient and context must be assigned from outside before use.
 * context is cast to MainActivity to launch coroutines in its lifecycleScope and to navigate with
 * its navController.
 */
package app.billing

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.miriro.weather.MainActivity
import com.miriro.weather.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BillingUtils : PurchasesUpdatedListener {
    /**
     * Stays null until assigned; every billing call goes through ?. so it becomes a no-op while
     * null.
     */
    var billingClient: BillingClient? = null
    /**
     * Set by querySkuDetails; null when the query fails or returns no details.
     */
    var skuDetails: SkuDetails? = null
    var context: Context? = null
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == 0 && purchases != null) {
            // Only the first purchased monthly subscription in the list is handled; non-OK results
            // and null lists are ignored.
            purchases.firstOrNull { purchase ->
                purchase.sku in listOf(
                    "com.turboweather.premium.month"
                ) && purchase.purchaseState == 1
            }?.also { subscription ->
                activateSubscription(subscription)
                (context as MainActivity).lifecycleScope.launch {
                    acknowledgeSubscription(subscription)
                }
            }
        }
    }

    /**
     * The "na" check makes repeated calls harmless. For example, the startup restore after a fresh
     * purchase finds "na" already true and does not hide the banner, log or navigate again.
     */
    fun activateSubscription(subscription: Purchase?) {
        if (!WeatherPrefs.instance.getNa()) {
            WeatherPrefs.instance.prefs.edit().apply {
                putBoolean("na", true)
                apply()
                commit()
            }
            AdManager.instance.hideBanner()
            Analytics.logEvent2("subscription_subscribed", "")
            subscription?.let {
                val orderId = it.orderId
                val bundle = Bundle()
                bundle.putString("fb_order_id", orderId)
                bundle.putString("fb_currency", "USD")
                // The value and currency are fixed, not read from skuDetails. The event only fires
                // for new purchases, since restores pass null.
                Analytics.facebookLogger?.logEvent("StartTrial", 1.99, bundle)
            }
            context?.let {
                (it as MainActivity).navController.navigate(R.id.weather_screen)
            }
        }
    }

    /**
     * Only acknowledges the purchase; premium state itself is set by activateSubscription.
     */
    fun checkPremium(purchase: Purchase) {
        (context as MainActivity).lifecycleScope.launch {
            acknowledgeSubscription(purchase)
        }
    }

    // Loads the details of the monthly subscription into skuDetails
    suspend fun querySkuDetails() {
        coroutineScope {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf("com.turboweather.premium.month"))
                .setType(BillingClient.SkuType.SUBS)
            // The query runs on the IO dispatcher; a null client gives a null result, so
            // skuDetails is cleared.
            val skuDetailsResult = withContext(Dispatchers.IO) {
                billingClient?.querySkuDetails(params.build())
            }
            skuDetails = skuDetailsResult?.skuDetailsList?.firstOrNull()
        }
    }

    private suspend fun acknowledgeSubscription(purchase: Purchase) {
        coroutineScope {
            // Already acknowledged or non-purchased (for example pending) purchases are skipped;
            // return@coroutineScope ends the whole function.
            if (purchase.isAcknowledged || purchase.purchaseState != 1) {
                return@coroutineScope
            }
            val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            val result: BillingResult? = withContext(Dispatchers.IO) {
                billingClient?.acknowledgePurchase(acknowledgeParams.build())
            }
            // A failed acknowledgement is only left unlogged here. The purchase stays
            // unacknowledged, so the next startup's checkPremium tries again.
            if (result != null && result.responseCode == 0) {
                Analytics.logEvent2("subscription_acknowledged", "")
            }
        }
    }
}
