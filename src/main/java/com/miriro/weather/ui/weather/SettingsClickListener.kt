/*
 * Click handler that picks its behaviour from the action code given at construction and casts its
 * target to WeatherFragment. SETTINGS_ACTION logs a "settings_opened" event and then navigates to
 * settings. OPEN_PREMIUM navigates to the premium screen. Any other code throws
 * NullPointerException on click, not at construction. WeatherFragment.navigateTo decides whether
 * the navigation actually happens.
 */
package com.miriro.weather.ui.weather

import android.view.View
import com.miriro.weather.R

internal const val SETTINGS_ACTION = 0
internal const val OPEN_PREMIUM = 1

class SettingsClickListener(private val actionType: Int, private val target: Any) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionType) {
            SETTINGS_ACTION -> {
                // A target that is not a WeatherFragment fails here with ClassCastException, only
                // when the button is clicked.
                val weatherFragment = target as WeatherFragment

                weatherFragment.analytics.logEvent2("settings_opened", "")
                weatherFragment.navigateTo(R.id.action_weather_to_settings)
            }
            OPEN_PREMIUM -> {
                val weatherFragment = target as WeatherFragment
                weatherFragment.navigateTo(R.id.premium_screen)
            }
            else -> throw NullPointerException()
        }
    }
}
