/*
 * Turns a coordinate-only location into a named home location. It looks up the city on the IO
 * dispatcher, stores the result in fragment state and preferences, then refreshes the weather. On
 * any failure it shows an error and sends the user to the locations screen.
 */
package app.weather.ui.weather.tasks

import android.os.Handler
import androidx.lifecycle.lifecycleScope
import app.weather.model.Location
import com.miriro.weather.R
import com.miriro.weather.ui.weather.WeatherFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class ResolveCityByLatLonJob(private val fragment: WeatherFragment, private val location: Location) {

    /**
     * Returns the value of the last expression: the Job from the refresh launch on success, or the
     * Boolean from postDelayed on failure.
     */
    suspend fun run(coroutineScope: CoroutineScope): Any {

        val lat = location.lat.toString()
        val lng = location.lng.toString()
        try {
            return withContext(Dispatchers.IO) {

                // resolve a city
                val newLocation = fragment.weatherApi.lookupCity(lat, lng)
                fragment.analytics.logEvent2("location_city_resolved", "lat: $lat, lng: $lng, ${newLocation.describe()}")
                // lookupCity returns only city and country, so the original coordinates are copied
                // back before saving.
                newLocation.lat = location.lat
                newLocation.lng = location.lng

                // save it
                fragment.state.homeLocation = newLocation
                // Serialized with the stable kotlinx.serialization JSON configuration under the
                // key last_known_location.
                fragment.preferences.saveString("last_known_location", Json(JsonConfiguration.Stable).stringify(Location.serializer(), newLocation), true)

                // reload a weather
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    fragment.refreshWeather(false)
                }
            }
        } catch (e: Exception) {
            fragment.errorLogger("error in initLocationByLatLng", e)
            fragment.analytics.logEvent2("location_cannot_get_city", "lat: $lat, lng: $lng")
            WeatherFragment.showError(fragment, "Cannot get the location. Please choose one manually.")
            // Handler() binds to the calling thread's Looper, so run must be called from a thread
            // that has one. Navigation waits 500 ms after the error is shown.
            return Handler().postDelayed({
                fragment.navigateTo(R.id.locations_screen)
            }, 500)
        }
    }
}
