/*
 * Builds and posts the ongoing weather notification from weather and settings JSON read through
 * WeatherPrefs, and manages its channel and cancellation. updateNotification parses the stored
 * report, refreshes Settings.DEFAULT, fills a custom RemoteViews layout with temperature, place,
 * feels-like text, icon and update time, then posts the result under id 1177. On Android 8 and
 * later the small icon is a bitmap of the rounded temperature, and earlier versions use a
 * condition drawable. ensureChannel should run before posting on those newer versions, because a
 * notification sent to a missing channel isn't shown.
 */
package app.billing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap
import app.weather.model.Settings
import app.weather.model.WeatherModel
import app.weather.model.WeatherReport
import com.amulyakhare.textdrawable.TextDrawable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import com.miriro.weather.MainActivity
import com.miriro.weather.MainApplication
import com.miriro.weather.R

class WeatherNotifier {
    /**
     * Shared WeatherPrefs instance that supplies the stored weather and settings JSON.
     */
    val weatherSource: WeatherPrefs = WeatherPrefs.instance

    /**
     * Looks up a resource id by name at run time; getIdentifier returns 0 when no resource of that
     * name and type exists in the package.
     */
    fun getDrawableId(name: String, context: Context, type: String = "drawable", packageName: String = "com.miriro.weather"): Int =
            context.resources.getIdentifier(name, type, packageName)

    /**
     * Same lookup with type id, used to find the views in the custom layout.
     */
    fun getResourceId(name: String, context: Context, type: String = "id", packageName: String = "com.miriro.weather"): Int =
            context.resources.getIdentifier(name, type, packageName)

    fun updateNotification(context: Context) {
        // A read failure is treated like missing data: the method returns without touching the
        // current notification.
        val weatherJson = try {
            weatherSource.getWeather()
        } catch (e: Exception) {
            null
        }
        if (weatherJson == null) return
        val weather = Json(JsonConfiguration.Stable).parse(WeatherReport.serializer(), weatherJson)

        try {
            val settingsJson = weatherSource.getSettings()
            if (settingsJson != null) {
                // Replaces the global settings, so the units used below and by any other reader
                // follow the stored values.
                Settings.DEFAULT = Json(JsonConfiguration.Stable).parse(Settings.serializer(), settingsJson)
            }
        } catch (e: Exception) {
            // unreadable settings keep the current ones
        }

        val conditionCode = weather.conditionCode
        val appContext = MainApplication.appContext
        // Rounds to whole degrees, so 21.6 becomes 22°.
        val iconText = "%.0f°".format(weather.temperature(unit = Settings.DEFAULT.temperatureUnits))

        val packageName = appContext.getPackageName()
        val remoteViews = RemoteViews(packageName, R.layout.notification_layout)

            val weatherModel = WeatherModel.DEFAULT
            val placeName = weather.cityName
            val infoText = appContext.getString(R.string.feels_like_text).format("%.0f°".format(weather.feelsLike(unit = Settings.DEFAULT.temperatureUnits)))
            val temperatureText = "%.0f°".format(weather.temperature(unit = Settings.DEFAULT.temperatureUnits))
            val iconId = getResourceId("weather_icon", appContext)
            val temperatureId = getResourceId("temperature_text", appContext)
            val placeId = getResourceId("title_text", appContext)
            val infoId = getResourceId("description_text", appContext)
            val timeId = getResourceId("update_time_text", appContext)
            // The drawable name comes from a format string filled with the condition's name from
            // WeatherModel.DEFAULT.
            remoteViews.setImageViewResource(iconId, getDrawableId(appContext.getString(R.string.cloud_small_resource_name).format(weatherModel.conditionNames[weather.conditionCode]), appContext))
            remoteViews.setTextViewText(temperatureId, temperatureText)
            remoteViews.setTextViewText(placeId, placeName)
            remoteViews.setTextViewText(infoId, infoText)
            remoteViews.setTextViewText(timeId, weather.updatedAt)


        val resultIntent = Intent(context, MainActivity::class.java)
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP brings an
        // existing MainActivity forward instead of stacking another.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // FLAG_UPDATE_CURRENT keeps the same pending intent and refreshes its extras on each
        // update.
        val resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val smallIconId = getDrawableId(context.getString(R.string.cloud_small_resource_name).format(weatherModel.conditionNames[conditionCode]), context)

        val tf = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL)
        val textDrawable = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .useFont(tf)
                .bold()
                .fontSize(100)
                .endConfig()
                .buildRect(iconText, android.graphics.Color.argb(0,0,0,0))
        // The large white text on a transparent rectangle is drawn into a 128 by 128 bitmap, so
        // the status bar shows the temperature itself.
        val smallIcon = Icon.createWithBitmap(textDrawable.toBitmap(128, 128))

        // The channel-id builder and Icon small icon are used only on Android 8 and later; older
        // versions get the drawable id and set a low priority instead of relying on channel
        // importance.
        val notification: Notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, "weather_channel")
                    .setSmallIcon(smallIcon)
                    .setCustomContentView(remoteViews)
                    .apply { setOngoing(true) }
                    .setAutoCancel(false)
                    .setContentIntent(resultPendingIntent)
                    .build()

        } else {
            NotificationCompat.Builder(context, "weather_channel").apply {
                setSmallIcon(smallIconId)
                setCustomContentView(remoteViews)
                setPriority(NotificationCompat.PRIORITY_LOW)
                setOngoing(true)
                setAutoCancel(false)
                setContentIntent(resultPendingIntent)
            }.build()
        }

        // A fixed id means each call replaces the previous notification instead of adding another.
        NotificationManagerCompat.from(context).notify(1177, notification)
        analytics.logEvent2("notification_updated", "")
    }
    /**
     * Property initializers run at construction, so declaring this after updateNotification
     * doesn't affect that method's use of it.
     */
    val analytics = Analytics

    /**
     * Cancels the fixed ids 115, 117 and 1177; of these, only 1177 is posted in this class.
     */
    fun cancelNotifications() {
        val context = MainApplication.appContext
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(115)
        notificationManager.cancel(117)
        notificationManager.cancel(1177)
    }

    fun ensureChannel() {
        val context = MainApplication.appContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


            // Checked first so that an existing channel is left as it is.
            if (notificationManager.getNotificationChannel("weather_channel") == null) {
                val notificationChannelName = context.getString(R.string.notifications_channel_name)
                val notificationDescription = context.getString(R.string.notifications_channel_description)

                // Low importance posts the notification without sound.
                val notificationChannel = NotificationChannel("weather_channel", notificationChannelName, NotificationManager.IMPORTANCE_LOW)
                notificationChannel.description = notificationDescription
                notificationChannel.setShowBadge(false)
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
        // Runs on every Android version, so turning the setting off removes any notification
        // already shown.
        if (!Settings.DEFAULT.showOngoingNotification) {
            cancelNotifications()
        }
    }

}
