/*
 * Tests the first start and onboarding. A fresh launch lands on onboarding. Allowing or denying
 * location both mark onboarding_completed in prefs, and each then leads to either the premium or
 * the weather screen. A launch after onboarding must restore saved settings, show ads, resolve a
 * location fix, create the notification channel, schedule update alarms and fill a home-screen
 * widget after a restart.
 */
package com.miriro.weather

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.Button
import android.widget.TextView
import app.billing.WeatherPrefs
import app.weather.model.Settings
import app.weather.model.WeatherModel
import com.appodeal.ads.Appodeal
import com.miriro.weather.widgets.WeatherWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: the start, and onboarding. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads the flag straight from prefs; it is false when never written.
     */
    private fun onboardingDone() = WeatherPrefs.instance.prefs.getBoolean("onboarding_completed", false)

    @Test
    fun firstLaunchShowsOnboarding() {
        val activity = AppHost.launch().get()
        assertEquals(R.id.navigation_onboarding, activity.navController.currentDestination?.id)
        assertTrue(AppHost.visibleTexts(activity).contains("Allow location"))
    }

    @Test
    fun aLaunchAfterOnboardingRestoresSettingsShowsTheWeatherAndAdsAndRunsStartUpWork() {
        AppHost.onboarded(AppHost.place("London", "GB", 51.5074, -0.1278))
        // DEFAULT is set to Fahrenheit only long enough to serialise and save it, then reset. The
        // assertion after launch therefore proves the units came back from prefs.
        Settings.DEFAULT = Settings().apply { temperatureUnits = 1 }
        WeatherPrefs.instance.saveString("settings", Settings.toString(), true)
        Settings.DEFAULT = Settings()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val widgets = AppWidgetManager.getInstance(app)
        // The widget exists before launch, so start-up work can update it; it is checked after the
        // restart.
        val widget = shadowOf(widgets).createWidget(WeatherWidget::class.java, R.layout.app_weather_widget)

        var activity = AppHost.launch().get()
        assertEquals(R.id.weather_screen, activity.navController.currentDestination?.id)
        assertEquals(1, Settings.DEFAULT.temperatureUnits)
        assertTrue(Appodeal.bannerShown)
        // No interstitial is shown at once; the settle waits up to 3200 ms for both the
        // temperature text and the first interstitial.
        assertEquals(0, Appodeal.interstitialsShown)
        AppHost.settle(3200) { activity.findViewById<TextView>(R.id.currentWeatherTxt).text.isNotEmpty() && Appodeal.interstitialsShown > 0 }
        assertEquals(1, Appodeal.interstitialsShown)
        // 46° is 8 °C in Fahrenheit: 8 × 9 / 5 + 32 = 46.4, which shows as 46.
        assertEquals("46°", activity.findViewById<TextView>(R.id.currentWeatherTxt).text.toString())
        AppHost.locationFix(51.5074, -0.1278)
        AppHost.settle(200)
        assertNotNull(WeatherModel.DEFAULT.currentLocation)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("weather_channel"))
        // Counts scheduled alarms whose PendingIntent targets a class name ending in
        // UpdateReceiver; start-up is expected to leave eight.
        assertEquals(8, shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
            .count { shadowOf(it.operation).savedIntent.component?.className?.endsWith("UpdateReceiver") == true })

        activity.finish()
        AppHost.boot()
        activity = AppHost.launch().get()
        // After finishing, booting and relaunching, the widget shows the same Fahrenheit
        // temperature.
        assertEquals("46°", shadowOf(widgets).getViewFor(widget).findViewById<TextView>(R.id.temperature_text).text.toString())
    }

    @Test
    fun allowingLocationFinishesOnboardingStartsUpdatesAndOffersPremium() {
        val activity = AppHost.launch().get()
        activity.findViewById<Button>(R.id.allowLocationButton).performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // AppHost.grantLocation answers the pending permission request with a grant.
        AppHost.grantLocation(activity)
        AppHost.settle(300)
        assertTrue(onboardingDone())
        // A granted permission finishes onboarding and offers premium.
        assertEquals(R.id.premium_screen, activity.navController.currentDestination?.id)
        AppHost.locationFix(48.85, 2.35)
        AppHost.settle(200)
        assertEquals(48.85, WeatherModel.DEFAULT.currentLocation!!.lat, 0.0)
    }

    @Test
    fun denyingLocationStillFinishesOnboardingAndWithNoOfferOpensTheWeather() {
        val activity = AppHost.launch().get()
        // loaded is cleared before the tap; with it cleared, a denial is expected to lead to the
        // weather screen rather than premium.
        WeatherModel.DEFAULT.loaded = false
        activity.findViewById<Button>(R.id.allowLocationButton).performClick()
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Simulates a denial by calling the result callback directly with request code 2; -1 is
        // PackageManager.PERMISSION_DENIED for both permissions.
        activity.onRequestPermissionsResult(2, permissions, intArrayOf(-1, -1))
        AppHost.settle(300)
        assertTrue(onboardingDone())
        assertEquals(R.id.weather_screen, activity.navController.currentDestination?.id)
        activity.finish()

        AppHost.boot()
        // After a boot, launch goes straight to the weather screen, so a denial still counts as
        // finished onboarding.
        assertEquals(R.id.weather_screen, AppHost.launch().get().navController.currentDestination?.id)
    }

    @Test
    fun withLocationAlreadyAllowedTheTapOpensPremium() {
        // With the permission already granted, the button opens premium with no request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = AppHost.launch().get()
        activity.findViewById<Button>(R.id.allowLocationButton).performClick()
        AppHost.settle(200)
        assertEquals(R.id.premium_screen, activity.navController.currentDestination?.id)
    }
}
