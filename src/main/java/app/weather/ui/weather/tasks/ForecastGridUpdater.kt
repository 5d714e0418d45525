/*
 * Rebuilds a grid layout with one inflated widget per forecast report, then makes the grid
 * visible. With showDates set, each item shows a "min | max" temperature pair, a "d MMM" date and
 * a short weekday name. Otherwise it shows a single temperature and an hour label in 12- or
 * 24-hour form. A glyph is picked from cloud cover and rain chance, and a drawable is looked up
 * from the report's condition code. Nothing runs unless the fragment has a context.
 */
package app.weather.ui.weather.tasks

import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import app.weather.model.Settings
import app.weather.model.WeatherReport
import com.miriro.weather.MainApplication
import com.miriro.weather.R
import com.miriro.weather.ui.weather.WeatherFragment
import java.text.SimpleDateFormat

/**
 * Renders the weather forecast into a grid of items (icons, time and temperature).
 */
class ForecastGridUpdater(
        private val fragment: WeatherFragment,
        private val layout: GridLayout,
        private val weatherList: Collection<WeatherReport>,
        private val showDates: Boolean
) : Runnable {

    override fun run() {

        if (fragment.context != null) {
            // Clearing the grid first keeps repeated runs from adding a second set of items.
            layout.removeAllViews()
            for (weather in weatherList) {
                val settings = Settings.DEFAULT

                // Each widget inflates R.layout.weather_widget, so the ids looked up below come
                // from that layout.
                val widget = WeatherWidgetView(MainApplication.appContext)
                val tempText = widget.findViewById<TextView>(R.id.temp)
                val timeText = widget.findViewById<TextView>(R.id.time)
                val timeIcon = widget.findViewById<TextView>(R.id.icon)

                if (tempText != null) {
                    // For example, a min of 12.4 and a max of 19.6 give "12° | 20°".
                    val temp = if (showDates) {
                        val minTemp = String.format("%.0f°", weather.minTemp(settings.temperatureUnits))
                        val maxTemp = String.format("%.0f°", weather.maxTemp(settings.temperatureUnits))
                        "$minTemp | $maxTemp"
                    } else {
                        String.format("%.0f°", weather.temperature(settings.temperatureUnits))
                    }
                    tempText.text = temp
                }
                if (timeText != null) {
                    val timeFormat = if (showDates) {
                        SimpleDateFormat("d MMM", fragment.state.locale)
                                .format(weather.time)
                    } else {
                        // A timeFormat of 0 selects the 12-hour "h a" pattern, where noon shows as
                        // "12 PM"; any other value selects 24-hour "HH:mm".
                        val timePattern = if (settings.timeFormat == 0) {
                            "h a"
                        } else {
                            "HH:mm"
                        }

                        weather.formatTime(timePattern, fragment.state.locale)
                    }
                    timeText.text = timeFormat
                }
                if (timeIcon != null) {

                    // The conditions are tried in order and the first match wins. Cloud 10 with
                    // rain 30 gives sun with rain. Cloud 80 with rain 60 gives heavy showers.
                    // Cloud 80 with rain 40 falls through to plain rain. Cloud 60 with rain 20
                    // also gives rain. Rain 0 always gives the sun.
                    timeIcon.text = MainApplication.appResources.getString(
                            if (weather.cloudCover < 20 && weather.rainChance > 0) {
                                R.string.fa_cloud_sun_rain_solid
                            } else if (weather.cloudCover > 70 && weather.rainChance > 50) {
                                R.string.fa_cloud_showers_heavy_solid
                            } else if (weather.cloudCover > 50 && weather.rainChance > 0) {
                                R.string.fa_cloud_rain_solid
                            } else {
                                R.string.fa_sun_solid
                            }
                    )
                }
                val weatherIcon = widget.findViewById<ImageView>(R.id.cloudIcon)
                if (weatherIcon != null) {
                    val iconName = fragment.getString(R.string.cloud_small_resource_name)
                    // The condition code picks a name from conditionNames, which fills the
                    // resource-name pattern to find the drawable.
                    weatherIcon.setImageResource(
                            WeatherFragment.getDrawableResId(fragment,
                                    String.format(iconName, fragment.state.conditionNames[weather.conditionCode])
                            )
                    )
                }

                val dayOfWeek = widget.findViewById<TextView>(R.id.dayOfWeek)
                // The weekday label is shown only in date mode. In hourly mode it is set to GONE,
                // so it takes up no space.
                if (showDates) {
                    val text = SimpleDateFormat("EEE", fragment.state.locale).format(weather.time)
                    dayOfWeek.text = text
                    dayOfWeek.visibility = View.VISIBLE
                } else {
                    dayOfWeek.visibility = View.GONE
                }

                layout.addView(widget)
            }

            // The grid becomes visible even when the list is empty, and then it has no children.
            layout.visibility = View.VISIBLE;
        }
    }
}
