/*
 * Runs the scheduled background update. It reads the stored home location, fetches its weather and
 * saves the report with an update time, then reloads the settings and redraws the ongoing
 * notification if it is enabled. Any exception along the way, network or parse, ends the run as
 * failure.
 */
package com.miriro.weather.worker

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.billing.WeatherApi
import app.billing.WeatherNotifier
import app.billing.WeatherPrefs
import app.weather.model.Location
import app.weather.model.Settings
import app.weather.model.WeatherReport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import java.util.Date

/**
 * Scheduled update: fetches the weather of the stored home location, stores it and refreshes the
 * ongoing notification.
 */
class UpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val preferences = WeatherPrefs.instance
        // With no stored home there is nothing to fetch, so the work fails before any network
        // call.
        val home = preferences.getLastKnownLocation() ?: return Result.failure()
        return try {
            val json = Json(JsonConfiguration.Stable)
            // The home is stored as a serialized Location JSON string.
            val weather = WeatherApi().fetchWeather(json.parse(Location.serializer(), home))
            preferences.setWeather(json.stringify(WeatherReport.serializer(), weather))
            // Saved as epoch milliseconds in text form.
            preferences.weatherUpdateTime = Date().time.toString()
            // The notification check below then uses the stored settings rather than whatever
            // Settings.DEFAULT held before.
            preferences.getSettings()?.let { Settings.DEFAULT = json.parse(Settings.serializer(), it) }
            if (Settings.DEFAULT.showOngoingNotification) {
                WeatherNotifier().updateNotification(applicationContext)
            }
            Result.success()
        } catch (e: Exception) {
            Log.e("UpdateWorker", "Cannot update the weather", e)
            Result.failure()
        }
    }
}
