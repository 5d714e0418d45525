/*
 * Hides the report popup on click, and nothing is logged or sent.
 */
package app.weather.locations.adapter

import android.view.View
import com.miriro.weather.ui.locations.LocationsFragment

/** Closes the report popup without reporting. */
class ReportCancelListener(private val popup: View, private val fragment: LocationsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        popup.visibility = View.GONE
    }
}
