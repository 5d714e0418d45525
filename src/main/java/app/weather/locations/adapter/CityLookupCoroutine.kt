package app.weather.locations.adapter

import app.billing.WeatherApi
import app.weather.model.WeatherModel
import com.miriro.weather.ui.locations.LocationsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * With no locations yet, finds the city of the current coordinates, adds it to the list and
 * fetches its weather.
 */
class CityLookupCoroutine(private val fragment: LocationsFragment) {

    suspend fun run() {
        val model = WeatherModel.DEFAULT
        val coordinates = model.currentLocation ?: return
        try {
            val city = withContext(Dispatchers.IO) {
                WeatherApi().lookupCity(coordinates.lat.toString(), coordinates.lng.toString())
            }
            city.lat = coordinates.lat
            city.lng = coordinates.lng
            model.addLocations(arrayListOf(city))
            fragment.getWeatherForLocations()
        } catch (e: Exception) {
            fragment.view?.post(ToastRunnable(fragment, "Cannot get the location. Please choose one manually."))
        }
    }
}
