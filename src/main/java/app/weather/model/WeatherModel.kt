/*
 * Mutable weather app state: known locations, the home and selected ones, reports per location,
 * and forecasts. addLocations merges new entries, skipping name-and-country duplicates, and seeds
 * the home location. Derived properties pick the active location, filter manually added ones, and
 * compare home with selected.
 */
package app.weather.model

import java.util.Locale

class WeatherModel {
    var ready: Boolean = false
    var locale: Locale = Locale.US
    var loaded: Boolean = false
    var searching: Boolean = false
    var homeLocation: Location? = null
    var selectedLocation: Location? = null
    var selectedCondition: WeatherReport? = null
    var forecast: Collection<WeatherReport>? = null
    var dailyForecast: Collection<WeatherReport>? = null
    /**
     * Location does not override equals or hashCode, so keys match by instance, not by name.
     */
    val locationConditions: MutableMap<Location, WeatherReport> = mutableMapOf()
    val failedLocations: ArrayList<Location> = arrayListOf()
    var locations: ArrayList<Location> = arrayListOf()
    var currentLocation: Location? = null

    val conditionNames: Map<Int, String> = mapOf(
        1 to "sun",
        2 to "partial",
        3 to "normal",
        4 to "rain",
        5 to "big_rain",
        6 to "heavy_rain",
        7 to "thunder",
        8 to "snow",
        9 to "big_snow",
        10 to "hail")

    val activeLocation: Location?
        get() = if (selectedLocation == null) homeLocation else selectedLocation

    val manualLocations: ArrayList<Location>
        get() {
            val manualLocations: ArrayList<Location> = arrayListOf()
            for (l in locations) {
                if (l.manuallyAdded)
                    manualLocations.add(l)
            }
            return manualLocations
        }

    val isHomeSameAsSelected: Boolean
        get() = if (homeLocation == null) false
            else if (selectedLocation != null) homeLocation!!.name == selectedLocation!!.name
            else true

    fun addLocations(newLocations: ArrayList<Location>) {
        //append new locations, no duplicates allowed
        for (loc in newLocations) {
            // Checking the growing list also drops repeats within newLocations itself.
            val exists = locations.any {  it.name == loc.name && it.country == loc.country }
            if (!exists)
                locations.add(loc)
        }

        //set home location if not already set
        if (homeLocation == null && selectedLocation == null && newLocations.isNotEmpty())
            // Uses newLocations[0] even if it was skipped as a duplicate, so home may be a
            // different instance from the stored one.
            homeLocation = newLocations[0]
    }

    companion object {
        @JvmField
        val DEFAULT = WeatherModel()
    }
}
