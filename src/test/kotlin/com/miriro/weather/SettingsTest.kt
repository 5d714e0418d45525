/*
 * Checks the settings screen and the ongoing notification. Tests launch with London as home, wait
 * for the current temperature text, then open settings from the weather screen. Toggle groups are
 * read by their checked button id and are changed by clicking buttons, each click followed by a
 * short settle. Stored settings are checked as JSON substrings in WeatherPrefs, and the
 * notification is checked by inflating its content views.
 */
package com.miriro.weather

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.billing.WeatherPrefs
import app.weather.model.Settings
import com.google.android.material.button.MaterialButtonToggleGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 6 and 9: the settings screen, and the ongoing notification. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private lateinit var activity: MainActivity
    private val notifications get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        AppHost.onboarded(AppHost.place("London", "GB", 51.5074, -0.1278))
    }

    private fun openSettings() {
        activity = AppHost.launch().get()
        // Waiting for the rendered temperature makes sure the weather screen is ready before its
        // settings button is tapped.
        AppHost.settle(3000) { activity.findViewById<TextView>(R.id.currentWeatherTxt).text.isNotEmpty() }
        activity.findViewById<View>(R.id.settings_button).performClick()
        AppHost.settle(300)
        assertEquals(R.id.settings_screen, activity.navController.currentDestination?.id)
    }

    /**
     * Returns the id of the button currently checked in the given toggle group.
     */
    private fun checked(group: Int) = activity.findViewById<MaterialButtonToggleGroup>(group).checkedButtonId

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        AppHost.settle(100)
    }

    @Test
    fun showsTheStoredSettingsAndSavesEachChangeForTheNextStart() {
        // Settings.toString() is called on the companion, so DEFAULT is set first and the returned
        // string is saved as the stored settings. The values 1, 3, 2 and 1 are expected to show as
        // °F, mbar, mph and 24-hour time.
        WeatherPrefs.instance.saveString("settings", Settings().apply { temperatureUnits = 1; pressureUnits = 3; windSpeedUnits = 2; timeFormat = 1 }.let {
            Settings.DEFAULT = it
            Settings.toString()
        }, true)
        openSettings()
        assertEquals(R.id.tempF, checked(R.id.tempGroup))
        assertEquals(R.id.pressurembar, checked(R.id.pressureGroup))
        assertEquals(R.id.windmph, checked(R.id.windGroup))
        assertEquals(R.id.timeFormat24, checked(R.id.timeGroup))

        // These clicks are expected to store temperatureUnits 0, pressureUnits 2, windSpeedUnits 1
        // and timeFormat 0, and the location switch turns trackLocation to false.
        click(R.id.tempC)
        click(R.id.pressurekpa)
        click(R.id.windkmh)
        click(R.id.timeFormatPM)
        click(R.id.locationSwitch)
        val stored = WeatherPrefs.instance.getSettings()!!
        for (field in listOf("\"temperatureUnits\":0", "\"pressureUnits\":2", "\"windSpeedUnits\":1", "\"timeFormat\":0", "\"trackLocation\":false")) {
            // Passes the whole stored string as the failure message, so a miss shows what was
            // actually saved.
            assertTrue(stored, stored.contains(field))
        }

        click(R.id.back_button)
        assertEquals(R.id.weather_screen, activity.navController.currentDestination?.id)
        // After a boot and relaunch, the weather shows in °C, kPa and km/h, so the saved units
        // were restored at start.
        AppHost.boot()
        activity = AppHost.launch().get()
        AppHost.settle(3000) { activity.findViewById<TextView>(R.id.currentWeatherTxt).text.isNotEmpty() }
        assertEquals("8°", activity.findViewById<TextView>(R.id.currentWeatherTxt).text.toString())
        assertEquals("101.2 kPa", activity.findViewById<TextView>(R.id.currentPressureTxt).text.toString())
        assertEquals("13.0 km/h", activity.findViewById<TextView>(R.id.windSpeedText).text.toString())
    }

    @Test
    fun theOngoingNotificationShowsTheWeatherAndIsCancelledWhenTurnedOff() {
        openSettings()
        assertTrue(notifications.getNotificationChannel("weather_channel") != null)
        val notification = shadowOf(notifications).getNotification(1177)
        // The posted notification's small icon must be a bitmap icon.
        assertEquals(android.graphics.drawable.Icon.TYPE_BITMAP, notification.smallIcon.type)
        // apply inflates the notification's RemoteViews into real views so their texts can be
        // read.
        val shown = notification.contentView.apply(RuntimeEnvironment.getApplication(), null)
        for ((id, text) in listOf(R.id.title_text to "London", R.id.temperature_text to "8°", R.id.description_text to "Feels like 5°")) {
            assertEquals(text, shown.findViewById<TextView>(id).text.toString())
        }

        // The first click turns the notification off and cancels it; the second turns it on and
        // posts it again.
        click(R.id.showOngoingNotification)
        assertNull(shadowOf(notifications).getNotification(1177))
        click(R.id.showOngoingNotification)
        assertTrue(shadowOf(notifications).getNotification(1177) != null)
    }

    @Test
    fun thePremiumBlockOpensThePremiumScreenAndSupportItsDestination() {
        openSettings()
        click(R.id.support_text)
        // Tapping support starts an ACTION_SENDTO intent, which is read from the activity shadow's
        // record of started activities.
        val support = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, support.action)
        click(R.id.premium_block)
        assertEquals(R.id.premium_screen, activity.navController.currentDestination?.id)
    }

    @Test
    fun thePremiumBlockIsHiddenForPremiumUsers() {
        // A purchase seeded before launch makes the user premium, so the block is GONE.
        k.c.a.a.d.addPurchase(com.android.billingclient.api.Purchase("com.turboweather.premium.month", "order-1", "token-1", 1))
        openSettings()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.premium_block).visibility)
    }
}
