/*
 * Builds each home-screen widget's RemoteViews from stored settings and weather. For every widget
 * id, onUpdate picks the narrow or wide layout from the widget's minimum width. It then loads the
 * settings, copying them into Settings.DEFAULT, and the stored current report, and fills in the
 * temperature and condition icon. Wide widgets also get min and max temperatures and up to three
 * forecast slots; the slot views are found by building names such as forecast1_icon and looking
 * them up through getResourceId. Resizing reruns the same path through onAppWidgetOptionsChanged,
 * and each pass ends by pushing the views and logging an analytics event.
 */
package com.miriro.weather.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.miriro.weather.MainActivity
import com.miriro.weather.MainApplication
import com.miriro.weather.R
import app.billing.Analytics
import app.billing.WeatherPrefs
import app.weather.model.Settings
import app.weather.model.WeatherModel
import app.weather.model.WeatherReport
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

class WeatherWidget : AppWidgetProvider() {

    companion object {
        private fun getResourceId(
            widget: WeatherWidget,
            name: String,
            context: Context,
            type: String? = "id",
            packageName: String? = "com.miriro.weather"
        ): Int {
            // getIdentifier returns 0 when no resource of that name and type exists; by default it
            // searches for view ids in the com.miriro.weather package, not context.packageName.
            return context.resources.getIdentifier(name, type, packageName)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle
    ) {
        // Reruns the full update for the resized widget alone, so its layout and forecast count
        // follow the new width.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (widgetId in appWidgetIds) {
            val mainIntent = Intent(context, MainActivity::class.java)
            // Every widget uses request code 0 with the same intent, so they all share one
            // PendingIntent that opens MainActivity.
            val mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0)
            val options = appWidgetManager.getAppWidgetOptions(widgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            // Widths over 190 get the wide layout, but forecast slots are counted from 200 upward.
            // A width of 191 to 199 therefore gives the wide layout with 0 or -1 slots, and all
            // three slots end up hidden.
            val largeWidget = minWidth > 190
            val widgetLayout = if (largeWidget) R.layout.app_weather_widget_wide else R.layout.app_weather_widget
            // Number of forecast slots that fit into the extra width
            val maxForecasts = (minWidth - 200) / 50.0
            val fullForecasts = floor(maxForecasts)
            val additionalForecast = maxForecasts - fullForecasts
            // A slot counts once more than 0.83 of it fits. Width 330 gives 2.6 and shows 2 slots;
            // width 345 gives 2.9 and rounds up to 3. The result can go above 3, but only three
            // slots exist.
            val displayedForecast = if (additionalForecast > 0.83) {
                ceil(maxForecasts).toInt()
            } else {
                fullForecasts.toInt()
            }
            val packageName = context.packageName
            val views = RemoteViews(packageName, widgetLayout)
            views.setOnClickPendingIntent(R.id.widget_top_layout, mainPendingIntent)
            val weatherModel = WeatherModel.DEFAULT
            val weatherStore = WeatherPrefs.instance
            val appContext: Context = MainApplication.appContext
            val settingsString = weatherStore.getSettings()
            val settings: Settings
            // Stored settings win and are copied into Settings.DEFAULT, so the widget and the app
            // use the same units.
            if (settingsString != null) {
                // A new Json instance is built for each parse; the settings used here are those
                // just read from storage, not whatever the app held in memory.
                settings = Json(JsonConfiguration.Stable).parse(Settings.serializer(), settingsString)
                Settings.DEFAULT = settings
            } else {
                settings = Settings.DEFAULT
            }
            val weatherString = weatherStore.getWeather()
            // Without a stored report nothing below runs: text and icons stay as the layout
            // defines them, and the views are still pushed.
            if (weatherString != null) {
                val weather = Json(JsonConfiguration.Stable).parse(WeatherReport.serializer(), weatherString)
                // %.0f rounds to whole degrees, e.g. 21.6 becomes "22°". Unlike the resource names
                // below, this uses the device's default locale.
                val temperature = String.format("%.0f°", weather.temperature(settings.temperatureUnits))
                val forecastString = WeatherPrefs.instance.getForecast()
                if (forecastString != null) {
                    val forecast = Json(JsonConfiguration.Stable).parse(WeatherReport.serializer().list, forecastString)
                    // Forecasts are attached to the current report before minTemp and maxTemp are
                    // read below.
                    weather.attachForecasts(forecast)
                }
                views.setTextViewText(R.id.temperature_text, temperature)
                views.setImageViewResource(
                    R.id.cloudiness_icon,
                    getCloudIconResId(appContext, weatherModel, weather)
                )
                if (largeWidget) {
                    val minTemperature =
                        String.format("%.0f°", weather.minTemp(settings.temperatureUnits))
                    val maxTemperature =
                        String.format("%.0f°", weather.maxTemp(settings.temperatureUnits))
                    views.setTextViewText(R.id.min_temp_text, minTemperature)
                    views.setTextViewText(R.id.max_temp_text, maxTemperature)
                    val forecastRows = weatherStore.getForecast()
                    if (forecastRows != null) {
                        // The forecast string is parsed again here, and only its first three
                        // reports are kept.
                        val slice = ArrayList(
                            Json(JsonConfiguration.Stable).parse(WeatherReport.serializer().list, forecastRows)
                        ).take(3)
                        var i = 0
                        for (report in slice) {
                            // After the increment i runs from 1 to 3, so the first report fills
                            // the forecast1_ views.
                            if (i > 2) break
                            i += 1
                            val forecastDay = i
                            val temperature = String.format("%.0f°", report.temperature(settings.temperatureUnits))
                            // Names are formatted with Locale.US so the digit stays ASCII on
                            // devices whose locale uses other numerals; a name with no matching id
                            // yields 0.
                            val iconId = getResourceId(
                                this,
                                String.format(java.util.Locale.US, "forecast%d_icon", forecastDay),
                                appContext
                            )
                            val timeTextId = getResourceId(
                                this,
                                String.format(java.util.Locale.US, "forecast%d_time_text", forecastDay),
                                appContext
                            )
                            val tempId = getResourceId(
                                this, String.format(
                                    java.util.Locale.US, "forecast%d_temp_text", forecastDay
                                ), appContext
                            )
                            val containerId = getResourceId(
                                this, String.format(
                                    java.util.Locale.US, "forecast%d_container", forecastDay
                                ), appContext
                            )
                            views.setImageViewResource(
                                iconId,
                                getCloudIconResId(appContext, weatherModel, report)
                            )
                            // Time format 0 is the 12-hour clock
                            val formatHour: String = if (settings.timeFormat == 0) {
                                "h a"
                            } else {
                                "HH:mm"
                            }
                            // Any timeFormat other than 0 selects the 24-hour pattern.
                            views.setTextViewText(
                                timeTextId,
                                report.formatTime(formatHour, Locale.US)
                            )
                            views.setTextViewText(tempId, temperature)
                            // Every report in the slice is made visible here, even one beyond
                            // displayedForecast. The loop below hides those again, and because
                            // RemoteViews applies actions in order, the later INVISIBLE wins.
                            views.setViewVisibility(containerId, View.VISIBLE)
                        }
                        for (i in 1..3) {
                            // A slot is hidden when it has no report or the width allows fewer.
                            // With two reports and displayedForecast 3, slot 3 is hidden; with
                            // three reports and displayedForecast 1, slots 2 and 3 are. INVISIBLE
                            // keeps their space in the layout.
                            if (i > slice.size || i > displayedForecast) {
                                val containerId = getResourceId(
                                    this, String.format(java.util.Locale.US, "forecast%d_container", i),
                                    appContext
                                )
                                views.setViewVisibility(containerId, View.INVISIBLE)
                            }
                        }
                    }
                    // With no stored forecast all three slots are hidden, whatever the width.
                    if (forecastRows == null) {
                        for (i2 in 1..3) {
                            val containerId = getResourceId(
                                this, String.format(
                                    java.util.Locale.US, "forecast%d_container", i2
                                ), appContext
                            )
                            views.setViewVisibility(containerId, View.INVISIBLE)
                        }
                    }
                }
            }

            // Views are pushed for every widget, even when no weather was stored.
            appWidgetManager.updateAppWidget(widgetId, views)
            val analytics = Analytics
            // initialize2 runs only when Analytics is not yet initialized, and always before
            // logEvent2, so the event is logged even when nothing else has set Analytics up.
            if (!analytics.initialized) {
                analytics.initialize2(context)
            }
            analytics.logEvent2("widget_updated", "")
        }
    }

    /**
     * Formats the cloud_resource_name string with the model's condition name for the report's
     * condition code. Returns 0 when no drawable has that name.
     */
    private fun getCloudIconResId(
        context: Context,
        weatherModel: WeatherModel,
        weatherReport: WeatherReport
    ): Int {
        val cloudResourceName = context.getString(R.string.cloud_resource_name)
        val resourceName = cloudResourceName.format(weatherModel.conditionNames[weatherReport.conditionCode])
        return context.resources.getIdentifier(
            resourceName,
            "drawable",
            "com.miriro.weather"
        )
    }
}
