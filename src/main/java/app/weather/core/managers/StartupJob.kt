package app.weather.core.managers

import android.util.Log
import app.billing.UpdateScheduler
import app.billing.WeatherNotifier

/**
 * Start-up work off the main thread: the notification channel and the scheduled updates, as
 * BootSetter sets them up at boot.
 */
class StartupJob : Thread() {
    override fun run() {
        try {
            WeatherNotifier().ensureChannel()
            UpdateScheduler().scheduleUpdates()
        } catch (e: Exception) {
            Log.e("StartupJob", "Cannot setup notifications", e)
        }
    }
}
