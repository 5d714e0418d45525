/*
 * Tests the background update path and the home-screen widget. Explicit broadcasts drive
 * BootSetter and UpdateReceiver, and the tests read the shadow AlarmManager, the notification
 * manager, WorkManager work by tag, and stored prefs. Widgets are created through the
 * AppWidgetManager shadow and resized by an options-changed broadcast, and their rendered views
 * are inspected. Every test starts onboarded with London as home.
 */
package com.miriro.weather

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.billing.WeatherPrefs
import app.weather.model.Settings
import com.miriro.weather.receiver.BootSetter
import com.miriro.weather.receiver.UpdateReceiver
import com.miriro.weather.widgets.WeatherWidget
import com.miriro.weather.worker.UpdateWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Jobs 10 and 11: scheduled updates, and the home-screen widget. */
@RunWith(RobolectricTestRunner::class)
class UpdatesAndWidgetTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Keeps only alarms whose PendingIntent targets UpdateReceiver exactly, so other scheduled
     * alarms do not count.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == UpdateReceiver::class.java.name }
    private val widgets get() = AppWidgetManager.getInstance(app)

    @Before
    fun setUp() {
        AppHost.onboarded(AppHost.place("London", "GB", 51.5074, -0.1278))
    }

    private fun boot() {
        // The class is set on the intent so the boot broadcast reaches only BootSetter.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootSetter::class.java))
        AppHost.settle(300)
    }

    private fun alarm() {
        app.sendBroadcast(Intent(app, UpdateReceiver::class.java))
        val work = androidx.work.WorkManager.getInstance(app)
        // Waits until every work item tagged with UpdateWorker's class name has a finished state.
        AppHost.settle(5000) { work.getWorkInfosByTag(UpdateWorker::class.java.name).get().all { it.state.isFinished } }
    }

    @Test
    fun bootSetsTheChannelAndTheDailyAlarmsInTheComingDay() {
        boot()
        assertTrue(notifications.getNotificationChannel("weather_channel") != null)
        // Eight update alarms are expected. Only the RTC ones are then checked for their times.
        assertEquals(8, alarms.size)
        val daily = alarms.filter { it.type == AlarmManager.RTC }
        val now = System.currentTimeMillis()
        // The window is 86,400,000 ms for a day plus 1,200,000 ms for 20 minutes, so each RTC
        // alarm must fire within the next 87,600,000 ms.
        assertTrue(daily.all { it.triggerAtTime > now && it.triggerAtTime < now + 24 * 3600 * 1000L + 20 * 60 * 1000L })
        // Collects the local hour of each RTC alarm; the set must be exactly 0, 6, 9, 12, 15, 18
        // and 21.
        val hours = daily.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }.get(Calendar.HOUR_OF_DAY) }.toSet()
        assertEquals(setOf(0, 6, 9, 12, 15, 18, 21), hours)
    }

    @Test
    fun bootSetsNoAlarmsWhenTheNotificationIsOff() {
        // Same serialise-and-reset trick as elsewhere: the stored settings have the notification
        // off while DEFAULT is back to its defaults.
        Settings.DEFAULT = Settings().apply { showOngoingNotification = false }
        WeatherPrefs.instance.saveString("settings", Settings.toString(), true)
        Settings.DEFAULT = Settings()
        boot()
        assertEquals(0, alarms.size)
    }

    @Test
    fun anAlarmFetchesAndStoresTheHomeWeatherAndRefreshesTheNotification() {
        alarm()
        // The fetched weather is saved as JSON naming London, and the refreshed notification shows
        // its temperature.
        assertTrue(WeatherPrefs.instance.getWeather()!!.contains("\"cityName\":\"London\""))
        val shown = shadowOf(notifications).getNotification(1177).contentView.apply(app, null)
        assertEquals("8°", shown.findViewById<TextView>(R.id.temperature_text).text.toString())
    }

    @Test
    fun anAlarmWithTheServerDownChangesNothing() {
        // With the server stopped, the alarm's work must leave no stored weather and post no
        // notification.
        AppHost.stopServer()
        alarm()
        assertNull(WeatherPrefs.instance.getWeather())
        assertNull(shadowOf(notifications).getNotification(1177))
    }

    /**
     * Each call creates a new widget, sets its minimum width option and sends
     * ACTION_APPWIDGET_OPTIONS_CHANGED to WeatherWidget with the id and options, so the provider
     * re-renders that widget for the width.
     */
    private fun widgetOfWidth(width: Int): View {
        val id = shadowOf(widgets).createWidget(WeatherWidget::class.java, R.layout.app_weather_widget)
        val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width) }
        widgets.updateAppWidgetOptions(id, options)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, WeatherWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        AppHost.settle(200)
        return shadowOf(widgets).getViewFor(id)
    }

    /**
     * Counts the forecast containers that are VISIBLE; it needs a layout holding all three
     * containers, which is why it is only used from width 199 up.
     */
    private fun slots(view: View) = listOf(R.id.forecast1_container, R.id.forecast2_container, R.id.forecast3_container)
        .count { view.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun theWidgetShowsTheStoredWeatherAndAsManyForecastsAsItsWidthHolds() {
        val activity = AppHost.launch().get()
        // Waits until a daily forecast is stored, so the widgets have data to show.
        AppHost.settle(5000) { WeatherPrefs.instance.dailyForecast != null }
        activity.finish()

        val small = widgetOfWidth(150)
        assertEquals("8°", small.findViewById<TextView>(R.id.temperature_text).text.toString())
        // At width 150 the layout has no forecast container at all.
        assertNull(small.findViewById<View>(R.id.forecast1_container))

        val wide = widgetOfWidth(290)
        assertEquals("8°", wide.findViewById<TextView>(R.id.temperature_text).text.toString())
        assertEquals("10°", wide.findViewById<TextView>(R.id.max_temp_text).text.toString())
        // The visible slot count steps from 0 at 199 to 1 at 290, 2 at 292 and 3 at 400.
        for ((width, count) in listOf(199 to 0, 290 to 1, 292 to 2, 400 to 3)) {
            assertEquals("width $width", count, slots(widgetOfWidth(width)))
        }
    }

    @Test
    fun withNothingStoredTheWidgetShowsNoWeather() {
        val view = widgetOfWidth(150)
        // With no stored weather, the temperature text stays empty.
        assertEquals("", view.findViewById<TextView>(R.id.temperature_text).text.toString())
    }
}
