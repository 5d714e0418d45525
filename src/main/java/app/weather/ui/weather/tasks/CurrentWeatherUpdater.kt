/*
 * Fills the fragment's current-weather text views from its selected condition, showing the
 * temperature, minimum, maximum and feels-like values as whole degrees in the units of
 * Settings.DEFAULT. Nothing happens when the fragment has no context or no condition is selected.
 * Each view is looked up in the fragment's view and written only if it is found, so a missing view
 * is skipped without affecting the others.
 */
package app.weather.ui.weather.tasks

import android.widget.TextView
import app.weather.model.Settings
import com.miriro.weather.R
import com.miriro.weather.ui.weather.WeatherFragment

/**
 * Updates the current temperature, as well as feels like and min and max temperatures.
 */
class CurrentWeatherUpdater(private val fragment: WeatherFragment) : Runnable {
    override fun run() {

        if (fragment.context != null) {
            val weather = fragment.state.selectedCondition

            if (weather != null) {
                val settings = Settings.DEFAULT

                val currentWeatherText = fragment.view?.findViewById<TextView>(R.id.currentWeatherTxt)
                val minTemp = fragment.view?.findViewById<TextView>(R.id.currentMinTempText)
                val maxTemp = fragment.view?.findViewById<TextView>(R.id.currentMaxTempText)
                val feelsLike = fragment.view?.findViewById<TextView>(R.id.currentFeelsLikeTempText)

                // %.0f rounds to a whole number, so 21.6 becomes "22°". Min and max are formatted
                // before they go into the localized templates.
                val min = String.format("%.0f°", weather.minTemp(settings.temperatureUnits))
                val max = String.format("%.0f°", weather.maxTemp(settings.temperatureUnits))

                if (currentWeatherText != null) {
                    currentWeatherText.text = String.format("%.0f°", weather.temperature(settings.temperatureUnits))
                }

                if (minTemp != null) {
                    // min_text is a format template that receives the already formatted string,
                    // such as "22°".
                    minTemp.text = String.format(fragment.getString(R.string.min_text), min)
                }

                if (maxTemp != null) {
                    maxTemp.text = String.format(fragment.getString(R.string.max_text), max)
                }

                if (feelsLike != null) {
                    val feelsLikeTemperature = String.format("%.0f°", weather.feelsLike(settings.temperatureUnits))
                    feelsLike.text = String.format(fragment.getString(R.string.feels_like_text), feelsLikeTemperature)
                }

            }
        }
    }

}
