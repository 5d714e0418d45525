/*
 * Renders one row per location on the locations screen. It looks up the location's report in
 * WeatherModel.DEFAULT.locationConditions and shows the temperature in the user's units, the
 * description and a matching small cloud icon.
 */
package app.weather.locations.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import app.weather.model.Location
import app.weather.model.Settings
import app.weather.model.WeatherModel
import com.miriro.weather.R

/**
 * Rows of the locations screen: each location with the conditions fetched for it.
 */
class LocationAdapter(private val activity: Activity, locations: ArrayList<Location>) :
    ArrayAdapter<Location>(activity, R.layout.location_item, locations) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycles the given row view when there is one.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.location_item, parent, false)
        val location = getItem(position)!!
        val model = WeatherModel.DEFAULT
        view.findViewById<TextView>(R.id.location_name).text = location.displayName
        // The report is null until it has been fetched, and then the row shows a blank text and no
        // icon.
        val weather = model.locationConditions[location]
        view.findViewById<TextView>(R.id.location_conditions).text =
            if (weather == null) "" else "%.0f° %s".format(weather.temperature(Settings.DEFAULT.temperatureUnits), weather.conditionText())
        val icon = view.findViewById<ImageView>(R.id.location_icon)
        if (weather == null) {
            icon.setImageDrawable(null)
        } else {
            // The drawable name comes from the cloud_small_resource_name format filled with the
            // condition's name, and is resolved at run time through getIdentifier.
            val name = activity.getString(R.string.cloud_small_resource_name).format(model.conditionNames[weather.conditionCode])
            icon.setImageResource(activity.resources.getIdentifier(name, "drawable", activity.packageName))
        }
        return view
    }
}
