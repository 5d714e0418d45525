package app.weather

import android.os.SystemClock
import com.miriro.weather.MainActivity
import k.i.b.e.o.d
import k.i.b.e.o.i_2

internal class RemoteConfigListener<TResult>(@JvmField val activity: MainActivity) : d<Boolean> {
    override fun a(task: i_2<Boolean>) {
        if (task.p()) {
            // fails early while the model is not initialized yet
            activity.model
            // Elapsed milliseconds divided by 10 and formatted with two decimals, e.g. 1234 ms
            // gives "123.40".
            activity.analytics.logEvent2("remote_config_received", "%.2f".format((SystemClock.elapsedRealtime() - activity.inactivityTimer.startTime) / 10.0f))
            activity.adManager.showInterstitial = activity.remoteConfig.a("show_interstitial")
            // The config value is scaled by 1000, e.g. 30 becomes 30000.
            activity.adManager.interstitialInterval = activity.remoteConfig.b("interstitial_interval").toInt() * 1000
            activity.model.loaded = activity.remoteConfig.a("subscription_available")
        }
    }
}
