/*
 * Keeps the app's analytics clients in one process-wide singleton. initialize2 creates the
 * Firebase, Amplitude and Facebook loggers and then sets initialized. logEvent2 sends a named
 * event with an optional value to Firebase and Amplitude. Before initialize2 runs, the clients are
 * null, and the null-safe calls drop events without error.
 */
package app.billing

import android.content.Context
import android.os.Bundle
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.miriro.weather.MainApplication
import org.json.JSONObject

object Analytics {
    var initialized = false
    var analytics: FirebaseAnalytics? = null
    var tracker: AmplitudeClient? = null
    var facebookLogger: AppEventsLogger? = null

    fun initialize2(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
        //Amplitude
        MainApplication.instance?.let { app ->
            Amplitude.getInstance().initialize(context, "YOUR_AMPLITUDE_API_KEY").apply {
                enableForegroundTracking(app)
                tracker = this
            }
        }
        //FB
        facebookLogger = AppEventsLogger.newLogger(context)
        initialized = true
    }

    fun logEvent2(eventType: String, value: String) {
        val bundle = Bundle()
        val eventJson = JSONObject()
        // An empty value sends the event with no parameters; otherwise both services get the same
        // custom_value key.
        if (value != "") {
            bundle.putString("custom_value", value)
            eventJson.put("custom_value", value)
        }
        analytics?.logEvent(eventType, bundle)
        tracker?.logEvent(eventType, eventJson)
    }
}
