/*
 * Tracks one app session's start time and runs a Timer that checks every 20 seconds which
 * elapsed-minute milestone has been reached. start begins the checks and stop cancels them.
 */
package app.billing

import android.os.SystemClock
import java.util.Timer

class SessionState {
    companion object {
        val INSTANCE = SessionState()
    }
    var active: Boolean = false
    var startTime: Long = SystemClock.elapsedRealtime()
    /**
     * Milestones in minutes; only these values are ever reported.
     */
    val intervalMinutes = arrayOf(5, 15, 30, 60, 120, 180, 240, 300, 360, 420, 480)
    var timer: Timer = Timer()
    var reportedMinutes = 0

    /**
     * Restarts the session clock and checks the elapsed minutes every 20 seconds.
     */
    fun start() {
        stop()
        active = true
        startTime = SystemClock.elapsedRealtime()
        reportedMinutes = 0
        // A cancelled Timer can't be rescheduled, so each start needs a fresh one.
        timer = Timer()
        timer.schedule(SessionTimerTask(this), 0, 20 * 1000)
    }

    fun stop() {
        active = false
        timer.cancel()
    }
}
