/*
 * Drives the locations screen end to end under Robolectric. Each test seeds onboarding and saved
 * prefs through AppHost, launches MainActivity and waits on the shared WeatherModel.DEFAULT state.
 * It then taps, types or long-presses views and checks list rows, toasts, dialogs, the navigation
 * destination and what WeatherPrefs stored. openLocations, or a test's own launch, must run before
 * the list, rows, type, add and longPress helpers, since all of them read the activity field that
 * the launch assigns.
 */
package com.miriro.weather

import android.app.AlertDialog
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.billing.WeatherPrefs
import app.weather.model.WeatherModel
import com.appodeal.ads.Appodeal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Job 5: the locations screen, opened from the weather screen's place name. */
@RunWith(RobolectricTestRunner::class)
class LocationsScreenTest : AppTest() {
    /**
     * London with its coordinates; it is the default home for openLocations and so the first row
     * every test expects.
     */
    private val london = AppHost.place("London", "GB", 51.5074, -0.1278)
    private lateinit var activity: MainActivity

    /**
     * Marks onboarding done with the given home, launches, waits up to 3000 ms for a selected
     * condition, then taps the place name. The second wait lasts until every location in the model
     * has an entry in locationConditions, so rows already show conditions when tests read them.
     * The final assertion stops the test early if the tap did not reach the locations screen.
     */
    private fun openLocations(home: app.weather.model.Location? = london) {
        AppHost.onboarded(home)
        activity = AppHost.launch().get()
        AppHost.settle(3000) { WeatherModel.DEFAULT.selectedCondition != null }
        activity.findViewById<View>(R.id.locationText).performClick()
        AppHost.settle(3000) { WeatherModel.DEFAULT.locations.all { it in WeatherModel.DEFAULT.locationConditions } }
        assertEquals(R.id.locations_screen, activity.navController.currentDestination?.id)
    }

    /**
     * A getter, so it looks the view up on each read and follows whichever activity was last
     * assigned, including after a relaunch.
     */
    private val list get() = activity.findViewById<ListView>(R.id.locationsList)

    /**
     * Builds each row through the adapter instead of reading the ListView's children, so every
     * item counts even when the list has not been laid out; an empty adapter gives an empty list.
     */
    private fun rows(): List<String> = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.location_name).text.toString()
    }

    /**
     * setText fires the box's text watchers as typing would; the 400 ms settle lets filtering and
     * the report button's visibility catch up.
     */
    private fun type(text: String) {
        activity.findViewById<AutoCompleteTextView>(R.id.new_location_text).setText(text)
        AppHost.settle(400)
    }

    /** Types a city's first letters and picks the first suggestion. */
    private fun add(typed: String) {
        type(typed)
        val box = activity.findViewById<AutoCompleteTextView>(R.id.new_location_text)
        box.showDropDown()
        AppHost.settle(100)
        // The dropdown lives in a popup window outside the activity's view tree, so its list is
        // taken from the application shadow's latest popup; child 0 is the top suggestion.
        val suggestions = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0)
        // Waits until the newly added place, like every other location, has conditions, so callers
        // can assert on rows at once.
        AppHost.settle(3000) { WeatherModel.DEFAULT.locations.all { it in WeatherModel.DEFAULT.locationConditions } }
    }

    private fun longPress(position: Int) {
        // Calls the listener directly with a null view, so the screen's handler can decide only by
        // position.
        list.onItemLongClickListener.onItemLongClick(list, null, position, 0)
        AppHost.settle(200)
    }

    @Test
    fun locationsAreListedWithConditionsAndATapOpensTheWeatherThere() {
        // Seeds a saved list holding Paris as manually added before launch, so the screen lists
        // the home first and Paris second.
        WeatherPrefs.instance.saveString("locations", "[{\"name\":\"Paris\",\"country\":\"FR\",\"lat\":48.8566,\"lng\":2.3522,\"manuallyAdded\":true}]", true)
        openLocations()
        assertEquals(listOf("London, GB", "Paris, FR"), rows())
        val paris = list.adapter.getView(1, null, list)
        assertEquals("9° Overcast", paris.findViewById<TextView>(R.id.location_conditions).text.toString())

        // Position 1 is Paris; the wait checks that the selected city switched before the weather
        // screen is inspected.
        list.performItemClick(null, 1, 0)
        AppHost.settle(3000) { WeatherModel.DEFAULT.selectedCondition?.cityName == "Paris" }
        assertEquals(R.id.weather_screen, activity.navController.currentDestination?.id)
        // Exactly one interstitial is counted by the time the tapped location's weather is shown.
        assertEquals(1, Appodeal.interstitialsShown)
        assertEquals("Paris, FR", activity.findViewById<TextView>(R.id.locationText).text.toString())
        assertEquals("9°", activity.findViewById<TextView>(R.id.currentWeatherTxt).text.toString())
    }

    @Test
    fun aPickedSuggestionIsAddedSavedAndKeptAcrossAStart() {
        openLocations()
        add("Par")
        assertEquals(listOf("London, GB", "Paris, FR"), rows())
        // A picked suggestion also empties the entry box.
        assertEquals("", activity.findViewById<EditText>(R.id.new_location_text).text.toString())
        assertTrue(WeatherModel.DEFAULT.locationConditions.keys.any { it.name == "Paris" })
        assertTrue(WeatherPrefs.instance.locations!!.contains("Paris"))

        // The earlier assertion shows Paris was written to WeatherPrefs; after AppHost.boot the
        // second openLocations must still list it.
        AppHost.boot()
        openLocations()
        assertEquals(listOf("London, GB", "Paris, FR"), rows())
    }

    @Test
    fun aNameAlreadyListedIsNotAddedAgain() {
        openLocations()
        // The first suggestion for Lond is London, already the home row, so the add is refused
        // with a toast and the list keeps one row.
        add("Lond")
        assertTrue(ShadowToast.showedToast("Location London already in list"))
        assertEquals(listOf("London, GB"), rows())
    }

    @Test
    fun theReportButtonShowsPastFourLettersWithNoSuggestion() {
        openLocations()
        val report = activity.findViewById<View>(R.id.show_report_button)
        // Four letters keep the button hidden; five letters with no matching suggestion show it;
        // five letters that match London hide it again.
        type("Atla")
        assertEquals(View.GONE, report.visibility)
        type("Atlan")
        assertEquals(View.VISIBLE, report.visibility)
        type("Londo")
        assertEquals(View.GONE, report.visibility)
    }

    @Test
    fun theReportPopupReportsOrCancels() {
        openLocations()
        type("Atlantis")
        activity.findViewById<View>(R.id.show_report_button).performClick()
        val popup = activity.findViewById<View>(R.id.location_popup)
        assertEquals(View.VISIBLE, popup.visibility)
        // The popup's city field is prefilled with the typed text.
        assertEquals("Atlantis", activity.findViewById<EditText>(R.id.report_location_city).text.toString())
        activity.findViewById<View>(R.id.location_report_cancel).performClick()
        assertEquals(View.GONE, popup.visibility)

        // Reopening and then reporting hides the popup and thanks the user by the typed name.
        activity.findViewById<View>(R.id.show_report_button).performClick()
        activity.findViewById<View>(R.id.location_report_button).performClick()
        AppHost.settle(100)
        assertEquals(View.GONE, popup.visibility)
        assertTrue(ShadowToast.showedToast("Thank you, we will add Atlantis soon."))
    }

    @Test
    fun onlyAManuallyAddedLocationCanBeDeleted() {
        openLocations()
        add("Par")
        // Row 0 is the home, which is not manually added, so no dialog opens.
        longPress(0)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Row 1 is the Paris entry added above; confirming the dialog removes it from both the
        // list and the saved prefs.
        longPress(1)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.settle(1000)
        assertEquals(listOf("London, GB"), rows())
        assertFalse(WeatherPrefs.instance.locations!!.contains("Paris"))
    }

    @Test
    fun aFailedLocationShowsAToastOnceAndBackReturnsToTheWeather() {
        // This entry has no lat or lng, and the test expects the model to list it among
        // failedLocations once the screen opens.
        WeatherPrefs.instance.saveString("locations", "[{\"name\":\"Atlantis\",\"country\":\"XX\",\"manuallyAdded\":true}]", true)
        openLocations()
        assertTrue(WeatherModel.DEFAULT.failedLocations.any { it.name == "Atlantis" })
        activity.onBackPressed()
        AppHost.settle(500)
        assertEquals(R.id.weather_screen, activity.navController.currentDestination?.id)
        // Clearing toasts before reopening makes the null check prove that the failure toast is
        // not shown a second time.
        ShadowToast.reset()
        activity.findViewById<View>(R.id.locationText).performClick()
        AppHost.settle(1000)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withNoLocationsTheCurrentCityIsLookedUp() {
        // Permission is granted and there is no home, so the list fills only after a fix at
        // London's coordinates resolves the current city.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        AppHost.onboarded()
        activity = AppHost.launch().get()
        AppHost.locationFix(51.5074, -0.1278)
        AppHost.settle(3000) { WeatherModel.DEFAULT.selectedCondition != null }
        activity.findViewById<View>(R.id.locationText).performClick()
        // Waits on both the model and the adapter, since the list may fill after the conditions
        // map does.
        AppHost.settle(3000) { WeatherModel.DEFAULT.locationConditions.isNotEmpty() && list.adapter.count > 0 }
        assertEquals(listOf("London, GB"), rows())
    }
}
