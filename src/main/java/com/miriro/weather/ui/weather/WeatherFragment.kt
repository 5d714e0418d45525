/*
 * Shows weather for the active location. Data moves from the network or from JSON cached in
 * preferences into the shared state model, and render methods post work to the view so drawing
 * runs on the UI thread. On view creation, a cached report and cached forecasts are restored and
 * drawn when the home location is the selected one, and coroutines then refresh the data. The
 * companion refreshWeather fetches the current report, then the hourly forecast, then the daily
 * forecast. It writes each into state, re-renders, and persists them for the home location. A map
 * overlay's transparency follows a seek bar, and settings, premium navigation and native ads are
 * wired to views here.
 */
package com.miriro.weather.ui.weather

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import app.billing.AdManager
import app.billing.Analytics
import app.billing.DateFormats
import app.billing.WeatherApi
import app.billing.WeatherNotifier
import app.billing.WeatherPrefs
import app.weather.model.Location
import app.weather.model.Settings
import app.weather.model.WeatherModel
import app.weather.model.WeatherReport
import app.weather.ui.weather.tasks.CurrentWeatherUpdater
import app.weather.ui.weather.tasks.ForecastGridUpdater
import app.weather.ui.weather.tasks.refreshWeather
import app.weather.ui.weather.tasks.LoadNativeAdsTask
import app.weather.ui.weather.tasks.ResolveCityByLatLonJob
import app.weather.ui.weather.tasks.ShowNativeAdsTask
import app.weather.ui.weather.tasks.ShowToastTask
import app.weather.ui.weather.tasks.getWeatherForLocations
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.miriro.weather.MainApplication
import com.miriro.weather.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class WeatherFragment : Fragment(), SeekBar.OnSeekBarChangeListener, OnMapReadyCallback {
    val logTag = "WeatherFragment"
    /**
     * Assigned only in onMapReady. onProgressChanged and updateMoonPhaseTransparency read it, so
     * both throw UninitializedPropertyAccessException if they run before the map is ready.
     */
    lateinit var mMoonTiles: TileOverlay
    /**
     * Assigned in onViewCreated before getMapAsync is requested, which lets onMapReady read its
     * progress.
     */
    private lateinit var mTransparencyBar: SeekBar

    private val logInfo = { text: String -> Log.i(logTag, text) }
    /**
     * Public so that companion methods can log through fragment.errorLogger.
     */
    val errorLogger = { message: String, error: Throwable -> Log.e(logTag, message, error) }

    /**
     * Model shared by the render methods, the companion refresh and the task classes. onCreateView
     * reassigns it to WeatherModel.DEFAULT each time the view is created.
     */
    var state = WeatherModel.DEFAULT

    val weatherApi = WeatherApi()

    val analytics = Analytics
    val dateFormats = DateFormats()

    val preferences = WeatherPrefs.instance
    val adManager = AdManager.instance

    /**
     * Navigates only while the weather screen is the current destination. A second tap, after
     * navigation has already left the screen, is therefore ignored instead of issuing an action
     * from the wrong destination. Any exception, such as no NavController being found, is logged
     * and swallowed.
     */
    fun navigateTo(destination: Int) {
        try {
            val navController = NavHostFragment.findNavController(this)
            if (navController.currentDestination?.id == R.id.weather_screen) {
                NavHostFragment.findNavController(this).navigate(destination)
            }
        } catch (e: Exception) {
            errorLogger("Cannot navigate to settings", e)
        }
    }

    fun renderDailyForecast() {
        // Runs after the view is laid out. It does nothing if the fragment has lost its context by
        // then.
        view?.post {
            if (context == null) return@post
            val gridLayout = view?.findViewById<GridLayout>(R.id.dailyForecastList)
            if (gridLayout != null) {
                val daily_forecast = state.dailyForecast
                if (daily_forecast != null) {
                    // The grid fill is posted once more, so it runs after the surrounding block.
                    // The final argument distinguishes the daily grid, true here, from the hourly
                    // one, false in renderForecast.
                    view?.post(ForecastGridUpdater(this@WeatherFragment, gridLayout, daily_forecast, true))
                }
            }
            // The ad load is scheduled 250 ms later whenever a context exists, even if the grid or
            // the daily forecast is missing. Handler() binds to the UI looper because this block
            // runs from view.post.
            Handler().postDelayed({
                loadNativeAds(this@WeatherFragment)
            }, 250)
        }
    }

    /**
     * Same flow as renderDailyForecast for the hourly grid, without the ad load.
     */
    fun renderForecast() {
        view?.post {
            if (context == null) return@post
            val gridLayout = view?.findViewById<GridLayout>(R.id.forecastList)
            if (gridLayout != null) {
                val forecast = state.forecast
                if (forecast != null) {
                    view?.post(ForecastGridUpdater(this@WeatherFragment, gridLayout, forecast, false))
                }
            }
        }
    }

    /**
     * Posts CurrentWeatherUpdater and then the detail block, and they run in that order on the UI
     * thread. The detail block needs a context and state.selectedCondition, and otherwise draws
     * nothing. Every view lookup is null-tolerant, so a layout lacking a field simply skips it.
     */
    fun renderCurrentWeather() {
        view?.post(CurrentWeatherUpdater(this))
        view?.post {
            if (context == null) return@post
            val weather = state.selectedCondition ?: return@post

            // Units and time pattern come from Settings.DEFAULT, not from a per-call settings
            // argument.
            val settings = Settings.DEFAULT

            val txt_cloud = view?.findViewById<TextView>(R.id.currentCloudText)
            val txt_humidity = view?.findViewById<TextView>(R.id.currentHumidityTxt)
            val txt_pressure = view?.findViewById<TextView>(R.id.currentPressureTxt)
            val txt_wind_info = view?.findViewById<TextView>(R.id.currentWindText)

            val txt_wind_speed = view?.findViewById<TextView>(R.id.windSpeedText)
            val txt_wind_dir = view?.findViewById<TextView>(R.id.windDirectionText)

            val txt_precip_hum = view?.findViewById<TextView>(R.id.precipitationHumidity)
            val txt_precip_rain = view?.findViewById<TextView>(R.id.precipitationRainfall)
            val txt_precip_possib = view?.findViewById<TextView>(R.id.precipitationPossibility)

            txt_humidity?.text = weather.formatHumidity()

            txt_pressure?.apply {
                // Pressure units: 0 = mm, 1 = in, 2 = kPa, 3 = mbar
                val value_format = when (settings.pressureUnits) {
                    1 -> "%.1f in"
                    0 -> "%.1f mm"
                    2 -> "%.1f kPa"
                    3 -> "%.1f mbar"
                    else -> "%s kPa"
                }
                text = when (settings.pressureUnits) {
                    // A pressure of 1013 shows as 30.4 in, 759.8 mm, 101.3 kPa or 1013.0 mbar.
                    1 -> value_format.format(weather.pressure * 0.03)
                    0 -> value_format.format(weather.pressure * 0.75006157584566)
                    2 -> value_format.format(weather.pressure / 10.0)
                    3 -> value_format.format(weather.pressure)
                    else -> value_format.format(weather.pressure / 10.0)
                }
            }

            if (txt_wind_info != null) {
                val wind_unit = settings.windSpeedUnits
                // Splits 360 degrees into 16 sectors of 22.5 degrees, then adds 1. For example, 90
                // degrees gives 4 + 1 = 5, so windDirections[5] is shown.
                val direction_index = (weather.windDegree / 22.5).toInt() + 1
                txt_wind_info.text = "${WeatherReport.windDirections[direction_index]} ${weather.formatWindSpeed(wind_unit)}"
            }

            txt_wind_speed?.text = weather.formatWindSpeed(settings.windSpeedUnits)

            // Same index as the wind info above, recomputed for the separate direction view.
            val dir = (weather.windDegree / 22.5).toInt() + 1
            txt_wind_dir?.text = "${WeatherReport.windDirections[dir]}"
            txt_cloud?.text = weather.conditionText()

            view?.findViewById<ImageView>(R.id.cloudIconView)?.also {
                // The string resource is a format pattern. The condition name looked up by
                // conditionCode is inserted into it to form a drawable name.
                val resource_name = getString(R.string.cloud_resource_name)
                val resource = String.format(resource_name, state.conditionNames[weather.conditionCode])
                // Resolves the drawable name at runtime. getIdentifier returns 0 when no drawable
                // has that name.
                val resource_id = getDrawableResId(this@WeatherFragment, resource)
                it.setImageResource(resource_id)
            }

            val txt_sunrise = view?.findViewById<TextView>(R.id.sunriseText)
            val txt_sunset = view?.findViewById<TextView>(R.id.sunsetText)

            if (txt_sunrise != null)
                // Sunrise and sunset use the settings time pattern with Locale.US, while
                // updateTimestamp uses state.locale.
                txt_sunrise.text = SimpleDateFormat(settings.timeFormatPattern, Locale.US).format(weather.sunrise)
            if (txt_sunset != null)
                txt_sunset.text = SimpleDateFormat(settings.timeFormatPattern, Locale.US).format(weather.sunset)

            txt_precip_hum?.text = weather.formatHumidity()
            txt_precip_rain?.text = String.format("%d mm", weather.rainfall)
            txt_precip_possib?.text = "${String.format("%d", (weather.precipitationPossibility / 3))}%"

            // For the home location a stored update time wins over weather.updated. It must parse
            // as a Long, or toLong throws.
            preferences.weatherUpdateTime?.takeIf { state.isHomeSameAsSelected }?.also {
                // Reached only when a stored time exists and the home location is selected.
                // Because also returns that non-null string, the run fallback below is skipped in
                // that case.
                val lastUpdate = Date()
                lastUpdate.time = it.toLong()
                updateTimestamp(this@WeatherFragment, lastUpdate)
            } ?: run {
                // Used when no stored time exists or another location is selected.
                updateTimestamp(this@WeatherFragment, weather.updated)
            }

            // Makes the containers visible again after refreshWeather hid weatherContainer at the
            // start of a refresh.
            view?.findViewById<ViewGroup>(R.id.currentWeatherContainer)?.apply {
                visibility = View.VISIBLE
            }

            view?.findViewById<ViewGroup>(R.id.weatherContainer)?.apply {
                visibility = View.VISIBLE
            }
        }
    }

    companion object {
        @JvmStatic
        fun updateTimestamp(fragment: WeatherFragment, time: Date) {
            // "E d MMM" gives a short weekday, day and month, such as "Tue 5 Mar", in the model's
            // locale.
            val dateFormat = SimpleDateFormat("E d MMM", fragment.state.locale)
            val timeFormat = SimpleDateFormat(Settings.DEFAULT.timeFormatPattern, fragment.state.locale)
            val update_date_text = fragment.view?.findViewById<TextView>(R.id.weatherDateText)
            val update_time_text = fragment.view?.findViewById<TextView>(R.id.weatherTimeText)
            update_date_text?.text = dateFormat.format(time)
            update_time_text?.text = timeFormat.format(time)
        }

        /**
         * Does nothing without an active location. The current report is fetched and rendered
         * first, then the hourly and daily forecasts. Each forecast has its own try block, so a
         * failure in one is logged and toasted without stopping the other. Results are written to
         * preferences only when the home location is the selected one.
         */
        @JvmStatic
        fun refreshWeather(fragment: WeatherFragment) {
            val locality = fragment.state.activeLocation
            if (locality != null) {
                // Hidden until the block posted by renderCurrentWeather sets it visible again.
                fragment.view?.findViewById<ViewGroup>(R.id.weatherContainer)?.apply {
                    visibility = View.INVISIBLE
                }
                // An exception here is not caught in this method. It propagates to the caller and
                // skips both forecast fetches.
                val query_result = fragment.weatherApi.fetchWeather(locality)
                fragment.state.selectedCondition = query_result
                if (fragment.state.isHomeSameAsSelected) {
                    fragment.preferences.setWeather(Json(JsonConfiguration.Stable).stringify(WeatherReport.serializer(), query_result))
                    // Stores epoch milliseconds as a string, which is the form
                    // renderCurrentWeather turns back into a Date with toLong.
                    fragment.preferences.weatherUpdateTime = Date().time.toString()
                }
                fragment.renderCurrentWeather()
                // The ongoing notification is refreshed only for the home location, and only when
                // Settings.DEFAULT enables it.
                if (fragment.state.isHomeSameAsSelected && Settings.DEFAULT.showOngoingNotification)
                    WeatherNotifier().updateNotification(MainApplication.appContext)

                try {
                    val forecast = fragment.weatherApi.fetchForecast(locality)
                    fragment.state.forecast = forecast
                    fragment.renderForecast()
                    if (fragment.state.isHomeSameAsSelected) {
                        // Copied into an ArrayList before encoding as a JSON list, which is the
                        // form onViewCreated decodes from getForecast().
                        val encoded_forecast = Json(JsonConfiguration.Stable).stringify(WeatherReport.serializer().list, ArrayList(forecast))
                        fragment.preferences.saveString("forecast", encoded_forecast, true)
                    }
                    fragment.state.selectedCondition?.also {
                        // Attaches forecasts only if the selected report still names the location
                        // that was fetched. The cached report is then rewritten, so it includes
                        // the forecasts.
                        if (it.locationName == locality.name) {
                            it.attachForecasts(forecast)
                            // Re-posts the current-weather updater so the newly attached forecasts
                            // are drawn.
                            fragment.view?.post(CurrentWeatherUpdater(fragment))
                            if (fragment.state.isHomeSameAsSelected) {
                                val encoded_weather = Json(JsonConfiguration.Stable).stringify(WeatherReport.serializer(), it)
                                fragment.preferences.setWeather(encoded_weather)
                            }
                        }
                    }
                } catch (e: Exception) {
                    fragment.errorLogger("Failure on converting/rendering forecast", e)
                    val message = fragment.getString(R.string.cannot_get_forecast)
                    fragment.view?.post(ShowToastTask(fragment, message))
                }
                try {
                    // Runs even when the hourly forecast failed above.
                    val daily_forecast = fragment.weatherApi.fetchDailyForecast(locality)
                    fragment.state.dailyForecast = daily_forecast
                    fragment.renderDailyForecast()
                    if (fragment.state.isHomeSameAsSelected) {
                        val encoded_forecast = Json(JsonConfiguration.Stable).stringify(WeatherReport.serializer().list, ArrayList(daily_forecast))
                        fragment.preferences.saveString("daily_forecast", encoded_forecast, true)
                    }
                } catch (e: Exception) {
                    fragment.errorLogger("Failure on converting/rendering daily forecast", e)
                    val message = fragment.getString(R.string.cannot_get_daily_forecast)
                    fragment.view?.post(ShowToastTask(fragment, message))
                }
            }
        }

        /**
         * Does nothing while banners are hidden. With no native ads ready, schedules
         * LoadNativeAdsTask after 2000 ms instead of showing anything.
         */
        @JvmStatic
        fun loadNativeAds(fragment: WeatherFragment) {
            if (fragment.adManager.bannerHidden) return

            // Asks Appodeal for two native ads. An empty list means none are ready yet.
            val nativeAds = Appodeal.getNativeAds(2);
            if (nativeAds.isEmpty()) {
                // The retry task is posted on a Handler bound to the calling thread's looper, so
                // this must be called from a thread that has one.
                Handler().postDelayed(LoadNativeAdsTask(fragment), 2000)
            } else {
                fragment.view?.post(ShowNativeAdsTask(fragment, nativeAds))
            }
        }

        /**
         * The id names a container in the fragment's view. The ad is bound to the app-wall view
         * found inside it, and the container is shown even if that inner view is absent. It does
         * nothing when the fragment has no view or the id is not found.
         */
        @JvmStatic
        fun showNativeAd(fragment: WeatherFragment, nativeAd: NativeAd, id: Int) {
            val view = fragment.view?.findViewById<View>(id);
            view?.let {
                val native_ad_container = it.findViewById<NativeAdViewAppWall>(R.id.native_layout_app_wall);
                native_ad_container?.setNativeAd(nativeAd);
                view.visibility = View.VISIBLE;
            }
        }

        @JvmStatic
        fun showError(fragment: WeatherFragment, message: String) {
            fragment.view?.post(ShowToastTask(fragment, message))
        }

        @JvmStatic
        fun getDrawableResId(fragment: WeatherFragment, name: String, defType: String = "drawable", defPackage: String = "com.miriro.weather"): Int {
            // Returns 0 when no resource matches the name, type and package.
            return fragment.resources.getIdentifier(name, defType, defPackage)
        }
    }

    /**
     * Returns at once without a current location. Otherwise it logs the coordinates to analytics
     * and then resolves the city in a coroutine that is cancelled with the view's lifecycle.
     * viewLifecycleOwner is read here, so call it only while the view exists.
     */
    fun logLocationCoordinates() {
        val geoCoords = state.currentLocation ?: return

        val lat = geoCoords.lat.toString()
        val lng = geoCoords.lng.toString()

        analytics.logEvent2("location_coordinates_received", "lat: $lat, lng: $lng")
        viewLifecycleOwner.lifecycleScope.launch {
            ResolveCityByLatLonJob(this@WeatherFragment, geoCoords).run(this)
        }
    }

    override fun onMapReady(map: GoogleMap) {
        // No base map is drawn, so only the tile overlay is visible.
        map.mapType = GoogleMap.MAP_TYPE_NONE
        val provider = MoonTileProvider(256, 256)
        val tileOverlayOptions = TileOverlayOptions().tileProvider(provider)
        mMoonTiles = map.addTileOverlay(tileOverlayOptions)
        // Applies the seek bar's current value once the overlay exists, because earlier seek bar
        // changes had no overlay to act on.
        updateMoonPhaseTransparency()
    }

    /**
     * Installs a back handler that finishes the activity instead of popping the back stack. It
     * then seeds state with locations from preferences: the last known location becomes the home
     * location and is added first, followed by the saved list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                activity?.finish()
            }
        }
        activity?.onBackPressedDispatcher?.addCallback(this, callback)
        val unparsed_locations = preferences.locations
        val known_locality = preferences.getLastKnownLocation()
        if (known_locality != null) {
            val home_locality = Json(JsonConfiguration.Stable).parse(Location.serializer(), known_locality)
            state.homeLocation = home_locality
            state.addLocations(arrayListOf(home_locality))
        }
        unparsed_locations?.also {
            try {
                // A malformed saved list is logged and skipped, and the home location added above
                // stays in place.
                val locations = Json(JsonConfiguration.Stable).parse(Location.serializer().list, it)
                state.addLocations(ArrayList(locations))
            } catch (e: Exception) {
                errorLogger("error while restoring locations", e)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Resets the model before inflating, so every new view starts from WeatherModel.DEFAULT.
        state = WeatherModel.DEFAULT
        return inflater.inflate(R.layout.fragment_weather, container, false)
    }

    /**
     * Progress is a percentage turned into a 0..1 transparency. For example, 40 becomes 0.4.
     * Requires onMapReady to have assigned mMoonTiles.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        mMoonTiles.apply {
            this.setTransparency(progress.toFloat() / 100)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit

    /**
     * Same mapping as onProgressChanged, reading the bar's progress directly.
     */
    private fun updateMoonPhaseTransparency() {
        mMoonTiles.apply {
            this.setTransparency(mTransparencyBar.progress.toFloat() / 100)
        }
    }

    /**
     * Wiring order matters: the seek bar is stored before the map is requested because onMapReady
     * reads it. The moon_map child must be a WeatherMapFragment, or the cast throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mTransparencyBar = view.findViewById(R.id.moon_transparency)
        mTransparencyBar.setOnSeekBarChangeListener(this)
        (childFragmentManager.findFragmentById(R.id.moon_map) as WeatherMapFragment).getMapAsync(this)
        view.findViewById<View>(R.id.settings_button).setOnClickListener(SettingsClickListener(SETTINGS_ACTION, this))
        // Cached data is restored only when no report is loaded and the home location is selected.
        // It is rendered at once, before the network refresh below replaces it.
        if (state.selectedCondition == null) {
            val last_weather = preferences.getWeather()
            val cached_forecast = preferences.getForecast()
            val cached_daily_forecast = preferences.dailyForecast

            last_weather?.also { weather ->
                val converted_weather = Json(JsonConfiguration.Stable).parse(WeatherReport.serializer(), weather)
                if(state.isHomeSameAsSelected) {
                    state.selectedCondition = converted_weather
                    renderCurrentWeather()
                    cached_forecast?.also {
                        // The cached lists use the JSON list format written by refreshWeather.
                        val decoded_forecast = Json(JsonConfiguration.Stable).parse(WeatherReport.serializer().list, it)
                        state.forecast = ArrayList(decoded_forecast)
                        renderForecast()
                    }
                    cached_daily_forecast?.also {
                        val decoded_daily_forecast = Json(JsonConfiguration.Stable).parse(WeatherReport.serializer().list, it)
                        state.dailyForecast = ArrayList(decoded_daily_forecast)
                        renderDailyForecast()
                    }
                    state.activeLocation?.also { locality ->
                        val txtLocationName = view.findViewById<TextView>(R.id.locationText)
                        txtLocationName?.text = locality.displayName
                    }
                }
            }
        }

        // Captured before searching is set to true, so only a call that finds searching false
        // passes true.
        val updateNeeded = !state.searching
        state.searching = true
        viewLifecycleOwner.lifecycleScope.launch {
            // The Boolean argument selects the imported tasks function, not the companion
            // refreshWeather(fragment).
            refreshWeather(updateNeeded)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in its own coroutine, concurrently with the refresh above, and is cancelled
            // with the view's lifecycle.
            getWeatherForLocations()
        }

        // Coordinates are logged and a city lookup is started only when neither a last known
        // location nor a saved list exists.
        if (preferences.getLastKnownLocation() == null && preferences.locations == null) {
            logLocationCoordinates()
        }

        // The premium banner is hidden when getNa() is true or the default model is not loaded.
        // Otherwise it is shown, and a click on it opens the premium screen.
        if (preferences.getNa() || !WeatherModel.DEFAULT.loaded) {
            view.findViewById<View>(R.id.premium_banner).visibility = View.INVISIBLE
        } else {
            val premium_banner = view.findViewById<View>(R.id.premium_banner)
            premium_banner.visibility = View.VISIBLE
            premium_banner.setOnClickListener(SettingsClickListener(OPEN_PREMIUM, this))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
