/*
 * Robolectric tests of ads, analytics sessions, remote config, the moon map overlay and
 * NotificationsReceiver. AppTest gives each test a fresh boot and a running server, and setUp then
 * marks onboarding done with London as home, so a launch goes straight to weather. weatherScreen
 * launches MainActivity and waits for the first interstitial and the second native slot. The tests
 * read and set app singletons (AdManager.instance, SessionState.INSTANCE, WeatherModel.DEFAULT,
 * Analytics) directly.
 */
package com.miriro.weather

import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.SeekBar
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Jobs 12 to 16: ads, analytics, remote config, the moon map and NotificationsReceiver. */
@RunWith(RobolectricTestRunner::class)
class AdsAndServicesTest : AppTest() {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Stored before any launch, so the app starts with London as home.
        AppHost.onboarded(AppHost.place("London", "GB", 51.5074, -0.1278))
    }

    private fun weatherScreen() {
        activity = AppHost.launch().get()
        // Waits up to 4000 ms of looper time and returns as soon as both conditions hold. It
        // asserts nothing itself, so a timeout shows up in the later asserts.
        AppHost.settle(4000) { Appodeal.interstitialsShown > 0 && activity.findViewById<View>(R.id.native_layout_1).visibility == View.VISIBLE }
    }

    @Test
    fun theInterstitialShowsAtMostOncePerIntervalAndNotWhileTheBannerIsHidden() {
        weatherScreen()
        val ads = AdManager.instance
        // The launch shows one interstitial, and a second call inside the interval is ignored.
        assertEquals(1, Appodeal.interstitialsShown)
        ads.showInterstitial()
        assertEquals(1, Appodeal.interstitialsShown)
        // Moving the clock one millisecond past the interval (30001 ms with the default) lets the
        // next interstitial through.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ads.interstitialIntervalMs + 1L))
        ads.showInterstitial()
        assertEquals(2, Appodeal.interstitialsShown)
        ShadowSystemClock.advanceBy(Duration.ofMillis(ads.interstitialIntervalMs + 1L))
        // With the banner hidden, no interstitial shows even after the interval has passed.
        ads.hideBanner()
        ads.showInterstitial()
        assertEquals(2, Appodeal.interstitialsShown)
    }

    @Test
    fun nativeAdsFillBothSlotsAndAreRetriedUntilReady() {
        weatherScreen()
        assertTrue(AppHost.visibleTexts(activity).containsAll(listOf("Ad 1", "Ad 2")))

        val slot = activity.findViewById<View>(R.id.native_layout_0)
        slot.visibility = View.GONE
        // Resetting initializedTypes by reflection makes native ads look uninitialised, so loading
        // leaves the hidden slot GONE. After initialize with NATIVE, the retry must show it within
        // 3000 ms.
        Appodeal::class.java.getDeclaredField("initializedTypes").apply { isAccessible = true }.set(null, 0)
        WeatherFragment.loadNativeAds(AppHost.screen(activity) as WeatherFragment)
        AppHost.settle(200)
        assertEquals(View.GONE, slot.visibility)
        Appodeal.initialize(activity, "key", Appodeal.NATIVE)
        AppHost.settle(3000) { slot.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, slot.visibility)
    }

    /** The event types Amplitude has stored to send. */
    private fun amplitudeEvents(): List<String> {
        // Reads the Amplitude SDK's local database read-only and takes event_type from each row's
        // JSON.
        val path = RuntimeEnvironment.getApplication().getDatabasePath("com.amplitude.api").path
        val db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY)
        return db.use {
            it.rawQuery("SELECT event FROM events", null).use { rows ->
                generateSequence { if (rows.moveToNext()) org.json.JSONObject(rows.getString(0)).getString("event_type") else null }.toList()
            }
        }
    }

    @Test
    fun eventsReachAnalyticsAndEachSessionMarkIsLoggedOnce() {
        weatherScreen()
        val session = SessionState.INSTANCE
        assertTrue(session.active)
        val timer = SessionTimerTask(session)
        for (minutes in listOf(4, 5, 5, 15)) {
            // Each startTime is backdated by the minutes plus one second. At 4 minutes (241 s) no
            // mark is due, the repeated 5 must not log twice, and 15 logs the second mark.
            session.startTime = SystemClock.elapsedRealtime() - minutes * 60 * 1000L - 1000
            timer.run()
        }
        // Amplitude stores events asynchronously, so the test waits for the last one.
        AppHost.settle(3000) { "session_time_15m" in amplitudeEvents() }
        val events = amplitudeEvents()
        assertTrue(events.contains("main_screen_opened"))
        assertEquals(listOf("session_time_5m", "session_time_15m"), events.filter { it.startsWith("session_time") })

        // Pausing a newly launched activity must leave the session inactive.
        AppHost.launch().pause()
        assertFalse(session.active)
    }

    @Test
    fun remoteConfigDefaultsApplyAtStartAndAFetchedConfigIsApplied() {
        weatherScreen()
        assertTrue(AdManager.instance.interstitialEnabled)
        assertEquals(30000, AdManager.instance.interstitialIntervalMs)
        assertTrue(WeatherModel.DEFAULT.loaded)

        // Changed values show whether a later callback applies the config: a failed fetch leaves
        // 0, and a successful one restores 30000 and sets loaded again.
        AdManager.instance.interstitialIntervalMs = 0
        WeatherModel.DEFAULT.loaded = false
        RemoteConfigListener<Boolean>(activity).onComplete(Tasks.forException(Exception("offline")))
        assertEquals(0, AdManager.instance.interstitialIntervalMs)
        RemoteConfigListener<Boolean>(activity).onComplete(Tasks.forResult(true))
        assertEquals(30000, AdManager.instance.interstitialIntervalMs)
        assertTrue(WeatherModel.DEFAULT.loaded)
    }

    @Test
    fun theMoonMapGetsItsOverlayAndTheSeekBarSetsItsTransparency() {
        weatherScreen()
        val fragment = AppHost.screen(activity) as WeatherFragment
        // The map's tile overlay must use MoonTileProvider, and seek bar progress 40 maps to
        // transparency 0.4.
        assertTrue(fragment.mMoonTiles.tileProvider is MoonTileProvider)
        activity.findViewById<SeekBar>(R.id.moon_transparency).progress = 40
        assertEquals(0.4f, fragment.mMoonTiles.transparency, 0.0001f)
    }

    @Test
    fun aBroadcastToNotificationsReceiverInitialisesAnalyticsOnce() {
        val app = RuntimeEnvironment.getApplication()
        // Clearing Analytics imitates a process woken only by the broadcast. The first broadcast
        // must initialise analytics, and the second must keep the same instance.
        Analytics.initialized = false
        Analytics.analytics = null
        app.sendBroadcast(Intent(app, NotificationsReceiver::class.java))
        AppHost.settle(200)
        assertTrue(Analytics.initialized)
        val firebase = Analytics.analytics
        app.sendBroadcast(Intent(app, NotificationsReceiver::class.java))
        AppHost.settle(200)
        assertSame(firebase, Analytics.analytics)
    }
}
