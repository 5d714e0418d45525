/*
 * Reads and writes weather data, stored as raw strings plus one boolean flag, in the application's
 * private "weather_settings" SharedPreferences. Callers parse the strings themselves. The prefs
 * getter fetches the preferences object again on each access.
 */
package app.billing

import android.content.Context
import android.content.SharedPreferences
import com.miriro.weather.MainApplication

class WeatherPrefs {
    companion object {
        /**
         * A var, so callers can swap in a different shared instance.
         */
        var instance: WeatherPrefs = WeatherPrefs()
    }

    val prefs: SharedPreferences
    get() = MainApplication.appContext.getSharedPreferences("weather_settings", Context.MODE_PRIVATE)

    fun setWeather(value: String) = saveString("weather", value, true)

    fun getNa() = prefs.getBoolean("na", false)

    fun getLastKnownLocation(): String? = prefs.getString("last_known_location", null)

    fun getSettings(): String? = prefs.getString("settings", null)

    fun getForecast(): String? = prefs.getString("forecast", null)

    fun getWeather(): String? = prefs.getString("weather", null)

    /** When the stored weather was fetched, in epoch milliseconds. */
    var weatherUpdateTime: String?
        get() = prefs.getString("weather_update_time", null)
        set(value) = saveString("weather_update_time", value, true)

    /** The manually added locations, as a JSON list. */
    val locations: String?
        get() = prefs.getString("locations", null)

    val dailyForecast: String?
        get() = prefs.getString("daily_forecast", null)

    /**
     * apply() queues the write asynchronously. When commit is true, commit() also writes it
     * synchronously on the calling thread before the method returns. A null value removes the key.
     */
    fun saveString( key: String?, value: String?, commit: Boolean) {
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putString(key, value)
        editor.apply()
        if (commit) {
            editor.commit()
        }
    }

}
