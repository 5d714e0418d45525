/*
 * Covers the premium screen and the stored premium flag. Tests launch with London as home, reach
 * the premium screen through the banner, and check the price text, the billing intent, ad state
 * and navigation. The premium property reads WeatherPrefs.getNa on each access, so it reflects
 * whatever the billing code wrote after launch. Purchases are seeded with k.c.a.a.d.addPurchase
 * before launch, so they are present when the app starts.
 */
package com.miriro.weather

import android.view.View
import android.widget.TextView
import app.billing.AdManager
import app.billing.BillingUtils
import app.billing.WeatherPrefs
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.appodeal.ads.Appodeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8: the premium screen, and the subscription state. */
@RunWith(RobolectricTestRunner::class)
class PremiumTest : AppTest() {
    private lateinit var activity: MainActivity
    private val premium get() = WeatherPrefs.instance.getNa()

    @Before
    fun setUp() {
        AppHost.onboarded(AppHost.place("London", "GB", 51.5074, -0.1278))
    }

    private fun openPremium() {
        activity = AppHost.launch().get()
        // Waits for BillingUtils.skuDetails so the price text comes from loaded details rather
        // than from the fallback.
        AppHost.settle(1000) { BillingUtils.skuDetails != null }
        activity.findViewById<View>(R.id.premium_banner).performClick()
        AppHost.settle(200)
        assertEquals(R.id.premium_screen, activity.navController.currentDestination?.id)
    }

    private fun price() = activity.findViewById<TextView>(R.id.premium_price_description).text.toString()

    @Test
    fun tryRunsThePurchaseFlowAndTheUserStaysUnpaid() {
        openPremium()
        assertEquals("3 days free, then $1.99 a month. Cancel any time.", price())
        activity.findViewById<View>(R.id.try_premium_button).performClick()
        // Robolectric only records started activities, so the recorded ProxyBillingActivity intent
        // is run by hand to carry the purchase flow through.
        val buy = shadowOf(activity).nextStartedActivity
        assertEquals(ProxyBillingActivity::class.java.name, buy.component?.className)
        Robolectric.buildActivity(ProxyBillingActivity::class.java, buy).setup()
        AppHost.settle(200)
        // Finishing the flow leaves the user unpaid, with the banner ad still shown and the
        // premium screen still open.
        assertFalse(premium)
        assertTrue(Appodeal.bannerShown)
        assertEquals(R.id.premium_screen, activity.navController.currentDestination?.id)
        activity.findViewById<View>(R.id.close_button).performClick()
        assertEquals(R.id.weather_screen, activity.navController.currentDestination?.id)
    }

    @Test
    fun withNoSubscriptionLoadedTheFallbackPriceShowsAndTryOpensTheWeather() {
        activity = AppHost.launch().get()
        AppHost.settle(500)
        // Clearing skuDetails after launch makes the screen show the $4.99 fallback price, and Try
        // then goes straight to the weather screen instead of starting billing.
        BillingUtils.skuDetails = null
        activity.findViewById<View>(R.id.premium_banner).performClick()
        AppHost.settle(200)
        assertEquals("3 days free, then $4.99 a month. Cancel any time.", price())
        activity.findViewById<View>(R.id.try_premium_button).performClick()
        assertEquals(R.id.weather_screen, activity.navController.currentDestination?.id)
    }

    @Test
    fun aPurchasedSubscriptionMakesTheUserPremiumAndHidesTheAds() {
        k.c.a.a.d.addPurchase(Purchase("com.turboweather.premium.month", "order-1", "token-1", 1))
        activity = AppHost.launch().get()
        // Polls until the flag turns on, then checks that the banner is hidden and no banner ad is
        // shown.
        AppHost.settle(1000) { premium }
        assertTrue(premium)
        assertTrue(AdManager.instance.bannerHidden)
        assertFalse(Appodeal.bannerShown)
        assertEquals(R.id.weather_screen, activity.navController.currentDestination?.id)
    }

    @Test
    fun withoutAPurchasedSubscriptionPremiumIsCleared() {
        // The flag is set to true directly. The seeded purchase differs from the one above only in
        // its ids and last argument, and the test expects it to clear the flag.
        WeatherPrefs.instance.prefs.edit().putBoolean("na", true).commit()
        k.c.a.a.d.addPurchase(Purchase("com.turboweather.premium.month", "order-2", "token-2", 2))
        AppHost.launch()
        AppHost.settle(1000) { !premium }
        assertFalse(premium)
    }
}
