/*
 * Applies fetched remote config values to the activity's ad manager and model once the fetch task
 * succeeds, and logs an analytics event with the elapsed time; a failed task changes nothing.
 */
package app.weather

import android.os.SystemClock
import com.miriro.weather.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class RemoteConfigListener<TResult>(@JvmField val activity: MainActivity) : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        if (task.isSuccessful) {
            // fails early while the model is not initialized yet
            activity.model
            // The elapsed milliseconds are divided by ten and logged with two decimals, so 1234 ms
            // logs "123.40".
            activity.analytics.logEvent2("remote_config_received", "%.2f".format((SystemClock.elapsedRealtime() - activity.inactivityTimer.startTime) / 10.0f))
            activity.adManager.interstitialEnabled = activity.remoteConfig.getBoolean("show_interstitial")
            // Converts seconds to milliseconds, so 30 gives 30000.
            activity.adManager.interstitialIntervalMs = activity.remoteConfig.getLong("interstitial_interval").toInt() * 1000
            activity.model.loaded = activity.remoteConfig.getBoolean("subscription_available")
        }
    }
}
