/*
 * Reports each session-length milestone to analytics once, as an event named after the elapsed
 * minutes.
 */
package app.billing

import android.os.SystemClock
import java.util.TimerTask

class SessionTimerTask(val session: SessionState) : TimerTask() {
    override fun run() {
        val analytics = Analytics
        if (analytics.initialized) {
            // Whole minutes by integer division: 930,000 ms gives 15.
            val elapsedMinutes = ((SystemClock.elapsedRealtime() - session.startTime) / 60000).toInt()
            // Ticks run three times a minute, so reportedMinutes keeps one milestone from being
            // logged again; ticks before analytics is initialized are skipped.
            if (session.intervalMinutes.contains(elapsedMinutes) && elapsedMinutes != session.reportedMinutes) {
                analytics.logEvent2("session_time_%sm".format(elapsedMinutes), "")
                session.reportedMinutes = elapsedMinutes
            }
        }
    }

}
