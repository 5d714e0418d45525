/*
 * Sends a report of a city missing from the suggestions. It builds a text from the typed city and
 * country, adds coordinates when asked, logs it as an analytics event, hides the popup and posts a
 * thank-you toast.
 */
package app.weather.locations.adapter

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import app.billing.Analytics
import app.weather.model.WeatherModel
import com.miriro.weather.ui.locations.LocationsFragment

/**
 * Reports a city missing from the suggestions: logs it, closes the popup and thanks the user.
 */
class ReportClickListener(
    private val cityText: EditText,
    private val countryText: EditText,
    private val currentLocationSwitch: SwitchCompat,
    private val popup: View,
    private val fragment: LocationsFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        var report = "city: ${cityText.text}, country: ${countryText.text}"
        val coordinates = WeatherModel.DEFAULT.currentLocation
        // Coordinates are added only when the switch is on and a current location exists, giving
        // for example "city: Leeds, country: GB, lat: 53.8, lng: -1.55".
        if (currentLocationSwitch.isChecked && coordinates != null) {
            report += ", lat: ${coordinates.lat}, lng: ${coordinates.lng}"
        }
        Analytics.logEvent2("location_reported", report)
        popup.visibility = View.GONE
        // Posted to the popup's queue, so the toast runs after this click handler returns.
        popup.post(ToastRunnable(fragment, "Thank you, we will add ${cityText.text} soon."))
    }
}
