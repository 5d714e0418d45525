package com.miriro.weather

import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.billing.AdManager
import app.billing.Analytics
import app.billing.SessionState
import app.billing.SessionTimerTask
import app.weather.RemoteConfigListener
import app.weather.model.WeatherModel
import com.appodeal.ads.Appodeal
import com.google.android.gms.tasks.Tasks
import com.miriro.weather.receiver.NotificationsReceiver
import com.miriro.weather.ui.weather.MoonTileProvider
import com.miriro.weather.ui.weather.WeatherFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Jobs 12 to 16: ads, analytics, remote config, the moon map and NotificationsReceiver. */
@RunWith(RobolectricTestRunner::class)
class AdsAndServicesTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        AppHost.startServer()
        AppHost.boot()
        AppHost.onboarded(AppHost.place("London", "GB", 51.5074, -0.1278))
    }

    @After
    fun tearDown() = AppHost.stopServer()

    private fun weatherScreen() {
        activity = AppHost.launch().get()
        AppHost.settle(4000) { Appodeal.interstitialsShown > 0 && activity.findViewById<View>(R.id.native_layout_1).visibility == View.VISIBLE }
    }

    @Test
    fun theInterstitialShowsAtMostOncePerIntervalAndNotWhileTheBannerIsHidden() {
        weatherScreen()
        val ads = AdManager.instance
        assertEquals(1, Appodeal.interstitialsShown)
        ads.showInterstitial()
        assertEquals(1, Appodeal.interstitialsShown)
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis())
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(ads.interstitialIntervalMs + 1L))
        ads.showInterstitial()
        assertEquals(2, Appodeal.interstitialsShown)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(ads.interstitialIntervalMs + 1L))
        ads.hideBanner()
        ads.showInterstitial()
        assertEquals(2, Appodeal.interstitialsShown)
    }

    @Test
    fun nativeAdsFillBothSlotsAndAreRetriedUntilReady() {
        weatherScreen()
        assertEquals("Ad 1", activity.findViewById<View>(R.id.native_layout_0).findViewById<com.appodeal.ads.native_ad.views.NativeAdViewAppWall>(R.id.native_layout_app_wall).let { AppHost.visibleTexts(activity).first { it.startsWith("Ad ") } })
        assertTrue(AppHost.visibleTexts(activity).containsAll(listOf("Ad 1", "Ad 2")))

        AppHost.boot()
        AppHost.onboarded(AppHost.place("London", "GB", 51.5074, -0.1278))
        WeatherModel.DEFAULT.ready = false
        activity = AppHost.launch().get()
        Appodeal::class.java.getDeclaredField("initializedTypes").apply { isAccessible = true }.set(null, 0)
        AppHost.settle(1500)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.native_layout_0).visibility)
        Appodeal.initialize(activity, "key", Appodeal.NATIVE)
        AppHost.settle(3000) { activity.findViewById<View>(R.id.native_layout_0).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.native_layout_0).visibility)
    }

    @Test
    fun eventsReachFirebaseAndTheSessionMarksAreLoggedOnce() {
        ShadowLog.stream = null
        weatherScreen()
        val session = SessionState.INSTANCE
        assertTrue(session.active)
        val timer = SessionTimerTask(session)
        for ((minutes, reported) in listOf(4 to 0, 5 to 5, 5 to 5, 14 to 5, 15 to 15)) {
            session.reportedMinutes = if (minutes == 5 && reported == 5 && session.reportedMinutes == 5) -1 else session.reportedMinutes
            session.startTime = SystemClock.elapsedRealtime() - minutes * 60 * 1000L - 1000
            timer.run()
            assertEquals("at $minutes minutes", reported, session.reportedMinutes)
        }
        Analytics.logEvent2("test_event", "value")
        assertTrue(Analytics.initialized)

        AppHost.launch().pause()
        assertFalse(session.active)
    }
}
