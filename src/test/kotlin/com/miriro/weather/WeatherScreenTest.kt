/*
 * Tests the main weather screen. Each test onboards with a home or none, launches MainActivity and
 * waits for rendered views. Some tests reach into WeatherFragment through AppHost.screen and call
 * renderCurrentWeather, refreshWeather or getWeatherForLocations directly, changing the shared
 * selectedCondition or WeatherModel.DEFAULT state first. Location fixes from AppHost.locationFix
 * drive home resolution, and restarts through AppHost.boot check what survives in WeatherPrefs.
 */
package com.miriro.weather

import android.os.Looper
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.billing.WeatherPrefs
import app.weather.model.Settings
import app.weather.model.WeatherModel
import app.weather.ui.weather.tasks.getWeatherForLocations
import app.weather.ui.weather.tasks.refreshWeather
import com.miriro.weather.ui.weather.WeatherFragment
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** Jobs 3 and 4: the weather screen, and a location fix. */
@RunWith(RobolectricTestRunner::class)
class WeatherScreenTest : AppTest() {
    /**
     * A home with coordinates; places made without them, such as Atlantis, are the ones expected
     * to fail.
     */
    private val london = AppHost.place("London", "GB", 51.5074, -0.1278)

    /**
     * Reads a TextView's text as a String from the given activity.
     */
    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun weatherScreen(): MainActivity {
        val activity = AppHost.launch().get()
        // Elvis binds tighter than the comparison, so this reads (childCount ?: 0) > 0: it keeps
        // polling while the daily grid is missing or empty, for up to 5000 ms.
        AppHost.settle(5000) { activity.findViewById<GridLayout>(R.id.dailyForecastList)?.childCount ?: 0 > 0 }
        return activity
    }

    @Test
    fun showsTheHomeWeatherFromTheServerAndKeepsItForTheNextStart() {
        AppHost.onboarded(london)
        var activity = weatherScreen()
        assertEquals("London, GB", text(activity, R.id.locationText))
        assertEquals("8°", text(activity, R.id.currentWeatherTxt))
        assertEquals("Feels like 5°", text(activity, R.id.currentFeelsLikeTempText))
        assertEquals("Light rain", text(activity, R.id.currentCloudText))
        assertEquals("81%", text(activity, R.id.currentHumidityTxt))
        // The default units show pressure in mm and wind in m/s with a compass direction.
        assertEquals("759.1 mm", text(activity, R.id.currentPressureTxt))
        assertEquals("ENE 3.6 m/s", text(activity, R.id.currentWindText))
        assertEquals("07:52 AM", text(activity, R.id.sunriseText))
        // The hourly grid holds 8 children and the daily grid 5.
        assertEquals(8, activity.findViewById<GridLayout>(R.id.forecastList).childCount)
        assertEquals(5, activity.findViewById<GridLayout>(R.id.dailyForecastList).childCount)

        // With the server stopped, a boot and relaunch shows the refresh-error toast yet restores
        // the temperature and both grids from the stored data.
        AppHost.stopServer()
        AppHost.boot()
        activity = AppHost.launch().get()
        AppHost.settle(3000) { ShadowToast.showedToast("Error while refreshing the weather for London") }
        assertEquals("8°", text(activity, R.id.currentWeatherTxt))
        assertEquals(8, activity.findViewById<GridLayout>(R.id.forecastList).childCount)
        assertEquals(5, activity.findViewById<GridLayout>(R.id.dailyForecastList).childCount)
        assertTrue(ShadowToast.showedToast("Error while refreshing the weather for London"))
    }

    @Test
    fun anUnknownCityShowsTheErrorToastAndTheScreenStaysUsable() {
        // A place made without coordinates fails to refresh, and settings must still open
        // afterwards.
        AppHost.onboarded(AppHost.place("Atlantis", "XX"))
        val activity = AppHost.launch().get()
        AppHost.settle(3000) { ShadowToast.showedToast("Error while refreshing the weather for Atlantis") }
        assertTrue(ShadowToast.showedToast("Error while refreshing the weather for Atlantis"))
        activity.findViewById<View>(R.id.settings_button).performClick()
        AppHost.settle(500)
        assertEquals(R.id.settings_screen, activity.navController.currentDestination?.id)
    }

    @Test
    fun buttonsOpenTheirScreensAndBackLeavesTheApp() {
        AppHost.onboarded(london)
        val activity = weatherScreen()
        val banner = activity.findViewById<View>(R.id.premium_banner)
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        assertEquals(R.id.premium_screen, activity.navController.currentDestination?.id)
        // Navigates straight back to the weather screen so the next tap starts from there.
        activity.navController.navigate(R.id.weather_screen)
        AppHost.settle(500)
        activity.findViewById<View>(R.id.locationText).performClick()
        assertEquals(R.id.locations_screen, activity.navController.currentDestination?.id)
        activity.navController.navigate(R.id.weather_screen)
        AppHost.settle(500)
        activity.onBackPressed()
        // Back from the weather screen finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePremiumBannerIsHiddenForPremiumUsers() {
        AppHost.onboarded(london)
        k.c.a.a.d.addPurchase(com.android.billingclient.api.Purchase("com.turboweather.premium.month", "order-1", "token-1", 1))
        val activity = weatherScreen()
        // For premium users the banner is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.premium_banner).visibility)
    }

    @Test
    fun unitsAndWindDirectionsFollowTheSettings() {
        AppHost.onboarded(london)
        val activity = weatherScreen()
        val fragment = AppHost.screen(activity) as WeatherFragment
        // Changes are made to the fragment's own condition object and re-rendered, with no new
        // fetch.
        val weather = fragment.state.selectedCondition!!
        weather.pressure = 1013.0
        weather.windSpeed = 10.0
        Settings.DEFAULT.temperatureUnits = 1
        // With 1013 hPa and 10 m/s, the expected texts are 1013 × 0.75006 ≈ 759.8 mm, about 30.4
        // inHg, 101.3 kPa, 1013.0 mbar, 10 × 3.6 = 36.0 km/h and 10 × 2.237 ≈ 22.4 mph.
        val pressures = listOf("759.8 mm", "30.4 in", "101.3 kPa", "1013.0 mbar")
        for ((units, pressure) in pressures.withIndex()) {
            Settings.DEFAULT.pressureUnits = units
            // units % 3 runs 0, 1, 2, 0, so the fourth pass shows m/s again.
            Settings.DEFAULT.windSpeedUnits = units % 3
            fragment.renderCurrentWeather()
            // Idling the main looper runs any work the render posted before the text is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(pressure, text(activity, R.id.currentPressureTxt))
            assertEquals(listOf("10.0 m/s", "36.0 km/h", "22.4 mph", "10.0 m/s")[units], text(activity, R.id.windSpeedText))
        }
        // temperatureUnits was set to 1 above, so the temperature shows in Fahrenheit.
        assertEquals("46°", text(activity, R.id.currentWeatherTxt))
        // Both 0° and 360° must read N, and 100° reads E.
        for ((degrees, direction) in listOf(0.0 to "N", 100.0 to "E", 360.0 to "N")) {
            weather.windDegree = degrees
            fragment.renderCurrentWeather()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(direction, text(activity, R.id.windDirectionText))
        }
    }

    @Test
    fun storedWeatherIsRefreshedOnlyWhenOverAnHourOld() {
        AppHost.onboarded(london)
        val activity = weatherScreen()
        val fragment = AppHost.screen(activity) as WeatherFragment
        val weather = fragment.state.selectedCondition!!
        // Backdates the condition's time, reassigns it and launches refreshWeather(false). It
        // returns whether selectedCondition was replaced by a different object, compared by
        // identity. A 59-minute-old condition runs out the full 3000 ms wait and stays; a
        // 61-minute-old one is replaced.
        fun refreshWithMinutesOld(minutes: Long): Boolean {
            weather.time = Date(System.currentTimeMillis() - minutes * 60 * 1000)
            fragment.state.selectedCondition = weather
            fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.refreshWeather(false) }
            AppHost.settle(3000) { fragment.state.selectedCondition !== weather }
            return fragment.state.selectedCondition !== weather
        }
        assertFalse(refreshWithMinutesOld(59))
        assertTrue(refreshWithMinutesOld(61))
    }

    @Test
    fun savedLocationsAreFetchedInTheBackgroundAndAFailedOneIsNotFetchedAgain() {
        val atlantis = AppHost.place("Atlantis", "XX").apply { manuallyAdded = true }
        AppHost.onboarded(london)
        val activity = weatherScreen()
        val fragment = AppHost.screen(activity) as WeatherFragment
        val model = WeatherModel.DEFAULT
        // Atlantis is added to the model without coordinates, so its fetch is expected to fail.
        model.locations.add(atlantis)
        val first = fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.getWeatherForLocations() }
        AppHost.settle(3000) { first.isCompleted }
        // The first pass fills conditions for the home, marks Atlantis failed and toasts once.
        assertNotNull(model.locationConditions[model.locations[0]])
        assertTrue(atlantis in model.failedLocations)
        assertTrue(ShadowToast.showedToast("Cannot get the weather for Atlantis"))

        ShadowToast.reset()
        // The second pass must skip Atlantis: there is no toast, and still no conditions for it.
        val second = fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.getWeatherForLocations() }
        AppHost.settle(3000) { second.isCompleted }
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(model.locationConditions[atlantis])
    }

    @Test
    fun aLocationFixWithNoHomeResolvesTheCitySavesItAndShowsItsWeather() {
        AppHost.onboarded()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = AppHost.launch().get()
        // With no home and the permission granted, a fix near Paris must resolve to Paris, show
        // its weather and save it as the last known location.
        AppHost.locationFix(48.85, 2.35)
        AppHost.settle(5000) { text(activity, R.id.currentWeatherTxt).isNotEmpty() }
        assertEquals("Paris, FR", text(activity, R.id.locationText))
        assertEquals("9°", text(activity, R.id.currentWeatherTxt))
        assertTrue(WeatherPrefs.instance.getLastKnownLocation()!!.contains("Paris"))

        AppHost.boot()
        AppHost.launch()
        // After boot and launch, the home is read back as Paris.
        assertEquals("Paris", WeatherModel.DEFAULT.homeLocation?.name)
    }

    @Test
    fun aFixNearHomeResolvesNothing() {
        AppHost.onboarded(london)
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        weatherScreen()
        // This fix is about 1 km from London: 0.0076° of latitude is about 0.85 km and 0.0078° of
        // longitude at 51.5° N is about 0.54 km. The stored location keeps London's original
        // latitude.
        AppHost.locationFix(51.515, -0.12)
        AppHost.settle(1000)
        assertTrue(WeatherPrefs.instance.getLastKnownLocation()!!.contains("\"lat\":51.5074"))
    }

    @Test
    fun aFixFarFromHomeTakenOnALaunchAfterLocationIsAllowedMovesHome() {
        AppHost.onboarded(london)
        // The first launch has no permission; only after it is granted does the second launch take
        // a fix far from home that moves the home to Paris.
        weatherScreen()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        weatherScreen()
        AppHost.locationFix(48.85, 2.35)
        AppHost.settle(3000) { WeatherModel.DEFAULT.homeLocation?.name == "Paris" }
        assertEquals("Paris", WeatherModel.DEFAULT.homeLocation?.name)
    }

    @Test
    fun aFixTheServerCannotResolveAsksToChooseALocation() {
        AppHost.onboarded()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = AppHost.launch().get()
        // The server cannot resolve these coordinates to a city, so the app toasts and opens the
        // locations screen for a manual choice.
        AppHost.locationFix(0.5, -30.0)
        AppHost.settle(3000) { activity.navController.currentDestination?.id == R.id.locations_screen }
        assertTrue(ShadowToast.showedToast("Cannot get the location. Please choose one manually."))
        assertEquals(R.id.locations_screen, activity.navController.currentDestination?.id)
    }
}
