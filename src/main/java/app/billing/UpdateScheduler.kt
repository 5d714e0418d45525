/*
 * Cancels leftover notifications, then, if the ongoing notification is enabled, sets one update
 * broadcast five seconds out and seven exact wall-clock alarms spread over the day. Each alarm
 * time is built from today's date at a fixed hour plus a random offset, and is moved to the next
 * day when it isn't after now. Each alarm gets its own request code, so the alarms don't replace
 * each other.
 */
package app.billing

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import app.weather.model.Settings
import com.miriro.weather.MainApplication
import com.miriro.weather.receiver.UpdateReceiver
import java.util.Calendar
import java.util.Date
import kotlin.random.Random

class UpdateScheduler {
    val formats = DateFormats()

    fun scheduleUpdates() {
        val context = MainApplication.appContext
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val notificationManager = NotificationManagerCompat.from(context)
        // Clears notification ids 100430 to 100437, the same number range used as request codes
        // for the daily alarms below.
        for (i in 0..7) {
            notificationManager.cancel(100430 + i)
        }

        if (!Settings.DEFAULT.showOngoingNotification) {
            return
        }

        val intent = Intent(context, UpdateReceiver::class.java)
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
        // rescheduling resets this alarm instead of adding a second one.
        val updatePendingIntent = PendingIntent.getBroadcast(context, 100420, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        // ELAPSED_REALTIME counts from boot and does not wake the device, giving a one-off refresh
        // shortly after scheduling.
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, updatePendingIntent)

        val endOfDay = 24

        val now = Date()
        val times = arrayOf(6, 9, 12, 15, 18, 21, endOfDay).map { timeOfDay ->
            // spread updates over up to 20 minutes after each hour
            val randomOffset: Int = Random.nextInt(0, 1200)
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(System.currentTimeMillis())
            calendar.set(Calendar.HOUR_OF_DAY, timeOfDay)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            // Adding the offset turns hour 24 into midnight at the start of the next day.
            calendar.add(Calendar.SECOND, randomOffset)
            if (timeOfDay == endOfDay) {
                calendar.set(Calendar.HOUR_OF_DAY, 0)
            }
            val result = Date(calendar.getTimeInMillis())

            // A time not after now is rebuilt with the same hour and offset and a day added.
            if (result.time > now.time) result
            else {
                val nextDay = Calendar.getInstance()
                nextDay.setTimeInMillis(System.currentTimeMillis())
                nextDay.set(Calendar.HOUR_OF_DAY, timeOfDay)
                nextDay.set(Calendar.MINUTE, 0)
                nextDay.set(Calendar.SECOND, 0)
                nextDay.add(Calendar.SECOND, randomOffset)
                nextDay.add(Calendar.DAY_OF_YEAR, 1)
                if (timeOfDay == endOfDay) {
                    nextDay.set(Calendar.HOUR_OF_DAY, 0)
                    nextDay.add(Calendar.DAY_OF_YEAR, 1)
                }
                Date(nextDay.getTimeInMillis())
            }
        }

        // Request code 100430 plus the index keeps each alarm's pending intent distinct; RTC
        // alarms use wall-clock time and don't wake the device.
        for (index in times.indices) {
            val alarmPendingIntent = PendingIntent.getBroadcast(context, 100430 + index, Intent(context, UpdateReceiver::class.java), PendingIntent.FLAG_CANCEL_CURRENT)
            alarmManager.setExact(AlarmManager.RTC, times[index].time, alarmPendingIntent)
        }
    }
}
