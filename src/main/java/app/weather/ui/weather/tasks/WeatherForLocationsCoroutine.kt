/*
 * Fetches weather for each saved location on the IO dispatcher and stores each result in the
 * fragment state. Locations that already have a condition, or that failed before, are skipped. The
 * first location's report is also serialized to JSON into preferences. A failed fetch is logged,
 * marks the location as failed so later calls skip it, and is sent to analytics. When a context is
 * present, it also posts a ShowToastTask carrying the cannot_get_weather message to the view.
 */
package app.weather.ui.weather.tasks

import app.weather.model.Location
import app.weather.model.WeatherReport
import com.miriro.weather.R
import com.miriro.weather.ui.weather.WeatherFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

/**
 * Loads weather forecasts for all saved locations. Respects the previous fetches and doesn't try to fetch erroneous locations again.
 */
suspend fun WeatherFragment.getWeatherForLocations() {
    // The loop runs over a copy, so changes to state.locations during the loop do not affect it.
    val locations = ArrayList<Location>()
    locations.addAll(state.locations)

    withContext(Dispatchers.IO) {
        for (location in locations) {
            try {
                if (!state.locationConditions.keys.contains(location) && !state.failedLocations.contains(location)) {
                    val weather = weatherApi.fetchWeather(location)
                    state.locationConditions[location] = weather
                    //Saving the weather of the first location into local settings.
                    if (location == locations[0]) {
                        preferences.setWeather(Json(JsonConfiguration.Stable).stringify(WeatherReport.serializer(), weather))
                    }
                }
            } catch (e: Exception) {
                errorLogger(String.format("Cannot get the weather for %s", location.name), e)
                state.failedLocations.add(location)
                analytics.logEvent2("weather_not_found", location.name)
                if (context != null) {
                    view?.post(
                            ShowToastTask(
                                    this@getWeatherForLocations,
                                    String.format(getString(R.string.cannot_get_weather), location.name)
                            )
                    )
                }
            }
        }
    }
}
