/*
 * Reacts to any broadcast it is registered for by loading the stored settings into
 * Settings.DEFAULT. It then calls ensureChannel on a new WeatherNotifier and scheduleUpdates on a
 * new UpdateScheduler, in that order.
 */
package com.miriro.weather.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.billing.UpdateScheduler
import app.billing.WeatherNotifier
import app.billing.WeatherPrefs
import app.weather.model.Settings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class BootSetter : BroadcastReceiver() {

    private val tag: String = "BootSetter"

    private val errorLogger: (s: String, e: Throwable) -> Int = { s: String, e: Throwable ->
        Log.e(tag, s, e)
    }


    private val infoLogger: (s: String) -> Int = { s: String ->
        Log.i(tag, s)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        infoLogger("BootSetter onReceive")
        try {
            // A new process starts with the default settings: the stored ones decide what runs.
            WeatherPrefs.instance.getSettings()?.let { Settings.DEFAULT = Json(JsonConfiguration.Stable).parse(Settings.serializer(), it) }
            val weatherNotifier = WeatherNotifier()
            val updateScheduler = UpdateScheduler()
            // This runs before scheduling, so an exception here means scheduleUpdates is never
            // called.
            weatherNotifier.ensureChannel()
            updateScheduler.scheduleUpdates()
        } catch (e: Exception) {
            // Errors are only logged, and nothing retries.
            errorLogger("Cannot setup notifications", e)
        }
    }
}
