/*
 * Offers add-location suggestions. getFilter matches the typed text against the city list, which
 * is parsed once from the raw resource on first use, and publishResults swaps the matches into the
 * adapter. getView then renders each match as "name, country".
 */
package app.weather.locations.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import app.weather.model.Place
import com.miriro.weather.R
import org.json.JSONArray

/**
 * City suggestions for the add-location box: the cities of res/raw/cities.json whose name starts
 * with the typed text.
 */
class CityAdapter(context: Context, private val resource: Int, suggestions: List<Place>) :
    ArrayAdapter<Place>(context, resource, ArrayList(suggestions)) {

    /**
     * The parse runs on first access, usually inside performFiltering. Every entry needs name,
     * country, lat and lng, otherwise the parse throws.
     */
    private val cities: List<Place> by lazy {
        val json = JSONArray(context.resources.openRawResource(R.raw.cities).bufferedReader().use { it.readText() })
        (0 until json.length()).map { index ->
            val city = json.getJSONObject(index)
            Place(city.getString("name")).apply {
                country = city.getString("country")
                lat = city.getDouble("lat")
                lng = city.getDouble("lng")
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast assumes the row layout's root view is a TextView.
        val view = (convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)) as TextView
        val city = getItem(position)!!
        // For example "Paris, FR".
        view.text = "${city.name}, ${city.country}"
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val typed = constraint?.toString()?.trim() ?: ""
            // Blank input gives no suggestions. The match is a case-insensitive prefix, so "lon"
            // finds "London".
            val found = if (typed.isEmpty()) listOf() else cities.filter { it.name.startsWith(typed, ignoreCase = true) }
            return FilterResults().apply {
                values = found
                count = found.size
            }
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Replaces the adapter's contents with the new matches, so earlier suggestions never
            // linger.
            clear()
            @Suppress("UNCHECKED_CAST")
            addAll(results.values as List<Place>)
            notifyDataSetChanged()
        }

        // Picking a suggestion puts only the city name into the text box.
        override fun convertResultToString(resultValue: Any?) = (resultValue as Place).name
    }
}
