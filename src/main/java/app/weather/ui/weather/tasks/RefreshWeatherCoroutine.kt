/*
 * Refreshes the active location's weather for the fragment, first writing the location's display
 * name into its label. On the IO dispatcher it compares the selected condition's time with the
 * current time. If the condition is older than an hour, a refresh is forced or the location name
 * differs, it calls WeatherFragment.refreshWeather; otherwise it calls the three render methods.
 * It also calls WeatherFragment.refreshWeather when no condition is selected. Any exception is
 * logged, passed to showError when a context exists, and reported to analytics.
 */
package app.weather.ui.weather.tasks

import android.widget.TextView
import com.miriro.weather.R
import com.miriro.weather.ui.weather.WeatherFragment
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * If needed (an hour since last refresh, another location or a forced refresh), fetches a fresh weather for the main location and shows it to the user.
 */
suspend fun WeatherFragment.refreshWeather(forceRefresh: Boolean) {
    val location = state.activeLocation?.name
    // Without an active location nothing is labelled or loaded.
    if (location == null) {
        return
    } else {
        val locationText = view?.findViewById<TextView>(R.id.locationText)
        val currentLocation = state.activeLocation
        if (currentLocation != null && locationText != null) {
            val displayName = currentLocation.displayName
            locationText.text = displayName
        }
        try {
            withContext(Dispatchers.IO) {
                var needsToRefresh = false
                val currentWeather = state.selectedCondition
                if (currentWeather != null) {
                    val now = Date()
                    val previousRefresh = currentWeather.time
                    var timeDiff = now.time - previousRefresh.time
                    // 3600000 ms is one hour. A condition timed at 10:00 and checked at 11:30
                    // gives a difference of 5400000, so it needs refreshing.
                    needsToRefresh = (timeDiff > 3600000) || forceRefresh
                    if (!(location == currentWeather.locationName && !needsToRefresh)) {
                        WeatherFragment.refreshWeather(this@refreshWeather)
                    } else {
                        renderCurrentWeather()
                        renderForecast()
                        renderDailyForecast()
                    }
                }
                if (state.selectedCondition == null) {
                    WeatherFragment.refreshWeather(this@refreshWeather)
                }

                analytics.logEvent2("main_screen_opened", location)
            }
        } catch (e: Exception) {
            if (context != null) {
                val errorText = String.format(getString(R.string.error_while_refreshing_weather), location)
                errorLogger(errorText, e)
                WeatherFragment.showError(this, errorText)
            }
            analytics.logEvent2("weather_not_found", location)
        }
    }
}
