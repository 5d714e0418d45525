/*
 * Makes sure the shared Analytics object is initialized when a broadcast arrives, and does nothing
 * else with the intent. If initialization throws, it records a "notification_failed" event and
 * logs the error.
 */
package com.miriro.weather.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.billing.Analytics

class NotificationsReceiver : BroadcastReceiver() {

    private val tag: String = "NotificationsReceiver"

    private val errorLogger: (s: String, e: Throwable) -> Int = { s: String, e: Throwable ->
        Log.e(tag, s, e)
    }


    private val infoLogger: (s: String) -> Int = { s: String ->
        Log.i(tag, s)
    }

    private val analytics = Analytics

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // The initialized check keeps repeated broadcasts in one process from calling
            // initialize2 again.
            if (!analytics.initialized) {
                analytics.initialize2(context)
            }
        } catch (e: Exception) {
            // This calls logEvent2 on the same object whose initialization just failed.
            analytics.logEvent2("notification_failed", "")
            errorLogger("error while showing notification", e)
        }
    }
}
