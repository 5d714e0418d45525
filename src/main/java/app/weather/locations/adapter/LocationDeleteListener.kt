/*
 * Removes the chosen location when the dialog's button is clicked. It saves the manual locations
 * that remain, then refetches weather for the list.
 */
package app.weather.locations.adapter

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import app.billing.WeatherPrefs
import app.weather.model.Location
import com.miriro.weather.ui.locations.LocationsFragment
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

/**
 * Deletes a manually added location, saves the remaining manual ones and refreshes the list.
 */
class LocationDeleteListener(
    private val builder: AlertDialog.Builder,
    private val fragment: LocationsFragment,
    private val location: Location
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val model = fragment.model
        // The location is dropped from both the list and the conditions map, so no stale report
        // stays keyed to it.
        model.locations.remove(location)
        model.locationConditions.remove(location)
        // Only manualLocations are persisted, as a JSON array under "locations".
        WeatherPrefs.instance.saveString(
            "locations",
            Json(JsonConfiguration.Stable).stringify(Location.serializer().list, model.manualLocations),
            true
        )
        // Runs in the view's lifecycle scope, so the refetch is cancelled if the fragment's view
        // is destroyed.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.getWeatherForLocations()
        }
    }
}
