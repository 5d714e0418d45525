/*
 * Shows the user's weather locations, opens the weather screen for a tapped one, deletes manually
 * added ones after a long press and adds new ones picked from city suggestions. Every handler
 * reads or writes the shared `model`: its `locations` list, its `locationConditions` map and its
 * `failedLocations` set. New locations are saved as JSON in preferences, and a weather fetch is
 * started for them. Weather is fetched on the IO dispatcher by `getWeatherForLocations`, which
 * then rebuilds the list adapter. `onCreate` registers the back handler, and `onViewCreated` wires
 * up the views and starts the fetches in the view lifecycle scope.
 */
package com.miriro.weather.ui.locations

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView.OnItemClickListener
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.weather.model.Place
import app.weather.model.Location
import app.weather.model.WeatherModel
import app.billing.AdManager
import app.billing.Analytics
import app.billing.WeatherApi
import app.billing.WeatherPrefs
import app.weather.locations.adapter.ButtonMarginListener
import app.weather.locations.adapter.CityAdapter
import app.weather.locations.adapter.CityLookupCoroutine
import app.weather.locations.adapter.LocationAdapter
import app.weather.locations.adapter.LocationDeleteListener
import app.weather.locations.adapter.NoOpClickListener
import app.weather.locations.adapter.ReportCancelListener
import app.weather.locations.adapter.ReportClickListener
import app.weather.locations.adapter.ToastRunnable
import com.miriro.weather.MainActivity
import com.miriro.weather.MainApplication
import com.miriro.weather.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class LocationsFragment : Fragment() {
    /**
     * Starts as `WeatherModel.DEFAULT`. The list, the click handlers and the fetch loop all use
     * this object, so any list, map or set replaced on it is what they see next.
     */
    var model: WeatherModel = WeatherModel.DEFAULT

    private var analytics = Analytics
    private val preferences = WeatherPrefs.instance
    private val adManager = AdManager.instance
    private val logTag = "LocationsFragment"
    /**
     * Wraps `Log.e` with the fixed tag and returns its int result, so call sites pass only the
     * message and the throwable.
     */
    private val logError: (String, Throwable) -> Int = { s: String, e: Throwable ->  Log.e(logTag, s, e)}
    private val logInfo: (String) -> Int = { s: String -> Log.i(logTag, s) }
    val weatherApi = WeatherApi()

    /**
     * The loop runs inside `withContext(Dispatchers.IO)`. `setupLocationsList` runs only after
     * that block returns, back on the caller's dispatcher (main, for the `lifecycleScope` launches
     * below), because it touches views. It calls `requireView`, which throws if the fragment has
     * no view at that moment.
     */
    suspend fun getWeatherForLocations() = coroutineScope {
        withContext(Dispatchers.IO) {
            for (item in model.locations) {
                try {
                    // A location is fetched only if it has no stored conditions and is not in
                    // failedLocations. Because failures are added to failedLocations below, a
                    // location that failed once is never fetched again by this loop.
                    if (!(model.locationConditions.keys.contains(item) ||
                                (model.failedLocations.contains(item)))) {
                        // A blocking network call on the IO thread. The result is keyed by the
                        // `Location` object, so a later run skips this item.
                        model.locationConditions[item] = weatherApi.fetchWeather(item)
                    }
                } catch (e: Exception) {
                    // Any exception marks the item as failed, and the `contains` check above then
                    // excludes it from every later pass.
                    model.failedLocations.add(item)
                    analytics.logEvent2("weather_not_found", item.name)
                    // The loop is on an IO thread, so the toast is posted to the view's thread. If
                    // the view is already gone, `view` is null and no toast is shown.
                    view?.post(ToastRunnable(this@LocationsFragment, "Cannot get the weather for ${item.name}"))
                }
            }
        }

        setupLocationsList()
    }

    /**
     * Builds a new adapter over the same `model.locations` list instead of notifying the old one.
     * It is called after fetches and after an add.
     */
    private fun setupLocationsList() {
        val locationsList = requireView().findViewById<ListView>(R.id.locationsList)
        locationsList.adapter = LocationAdapter(requireActivity(), model.locations)
    }

    /**
     * Navigates only while the current destination is the locations screen, so a second trigger
     * after navigation has already happened does nothing. Any navigation exception is logged and
     * swallowed.
     */
    private fun navigateToWeather() {
        try {
            val navController = findNavController()
            val currentdest = navController.currentDestination
            if (currentdest?.id == R.id.locations_screen) {
                navController.navigate(R.id.action_locations_to_weather)
            }
        } catch (e: Exception) {
            logError("Cannot navigate to settings", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back press returns to the weather screen
        val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                navigateToWeather()
            }
        }
        // Bound to the fragment's lifecycle, so the callback is removed with the fragment. Because
        // it is enabled, every back press while this fragment is active goes to the weather screen
        // instead of the default back behaviour.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_locations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val locationsList = view.findViewById<ListView>(R.id.locationsList)
        // Shows the current locations at once. Conditions fetched later arrive through
        // `setupLocationsList`, which replaces this adapter.
        locationsList.adapter = LocationAdapter(requireActivity(), model.locations)

        val showReportButton = view.findViewById<Button>(R.id.show_report_button)

        showReportButton.setOnClickListener(object : View.OnClickListener {
            // On each tap, shows the popup, copies the typed search text into the report city
            // field and attaches fresh report and cancel listeners, replacing the previous ones.
            fun updatePopup() {
                // If the fragment's view is already gone, it returns without showing anything.
                val root = this@LocationsFragment.view ?: return
                val popup = root.findViewById<View>(R.id.location_popup)
                popup.visibility = View.VISIBLE
                val reportLocationText = root.findViewById<EditText>(R.id.report_location_city)
                val newLocationText = root.findViewById<AutoCompleteTextView>(R.id.new_location_text)
                reportLocationText.setText(newLocationText.text)
                val currentLocationSwitch = root.findViewById<SwitchCompat>(R.id.report_current_location_switch)
                val reportLocationCountry = root.findViewById<EditText>(R.id.report_location_country)
                val reportButton = root.findViewById<View>(R.id.location_report_button)
                val cancel = root.findViewById<View>(R.id.location_report_cancel)

                reportButton.setOnClickListener(
                    ReportClickListener(
                        reportLocationText,
                        reportLocationCountry,
                        currentLocationSwitch,
                        popup,
                        this@LocationsFragment
                    )
                )

                cancel.setOnClickListener(
                    ReportCancelListener(
                        popup,
                        this@LocationsFragment
                    )
                )
            }

            override fun onClick(view: View?) {
                updatePopup()
            }
        })

        locationsList.onItemClickListener =
            OnItemClickListener { parent, view, position, id ->
                val item = model.locations[position]
                model.selectedLocation = item
                // The interstitial is requested before navigating, after the selection is stored.
                adManager.showInterstitial()
                analytics.logEvent2("location_changed", item.describe())
                navigateToWeather()
            }

        locationsList.onItemLongClickListener =
            OnItemLongClickListener { _, _, position, _ ->
                fun loadDeleteDialog(): AlertDialog? {
                    val location = model.locations[position]

                    // Delete only manually added locations
                    return if (location.manuallyAdded) {
                        activity?.let {
                            AlertDialog.Builder(it).apply {
                                setMessage("Delete ${location.name}?")
                                setPositiveButton(
                                    "Delete", LocationDeleteListener(
                                        this,
                                        this@LocationsFragment,
                                        location
                                    )
                                )
                                setNegativeButton("Cancel", NoOpClickListener.INSTANCE)
                            }.create()
                        }
                    } else {
                        null
                    }
                }

                val dialog: AlertDialog? = loadDeleteDialog()
                // The listener is set before `show()` so that it is in place when the dialog
                // appears.
                dialog?.setOnShowListener(ButtonMarginListener(dialog))
                dialog?.show()

                // Returns true even when no dialog was built, so a long press never also fires the
                // item click.
                true
            }

        // Adding a new location
        val newLocation = view.findViewById<AutoCompleteTextView>(R.id.new_location_text)
        newLocation.onItemClickListener =
            OnItemClickListener { parent, view, position, id ->
                val item: Place = parent.adapter.getItem(position) as Place
                val textEdit: EditText =
                    requireView().findViewById(R.id.new_location_text)
                val locationName: String = item.name
                // Duplicates are matched by name only. A place with the same name from another
                // country counts as already in the list.
                val found = model.locations.any{it.name == locationName}
                if (found) {
                    Toast.makeText(activity, "Location ${item.name} already in list", Toast.LENGTH_LONG).show()
                } else if (locationName.length > 3) {
                    val newLoc: Location = Location(locationName)
                    newLoc.country = item.country
                    newLoc.lat = item.lat
                    newLoc.lng = item.lng
                    newLoc.manuallyAdded = true

                    model.locations.add(newLoc)

                    // `model.manualLocations` is serialized as a JSON list and stored under the
                    // key "locations". The `true` flag is passed through to `saveString`.
                    val allCities: MutableList<Location> = model.manualLocations

                    // Save the manually added locations
                    preferences.saveString("locations", Json(JsonConfiguration.Stable)
                        .stringify(Location.serializer().list, allCities), true)

                    // Starts a fetch that requests conditions only for locations with none stored
                    // and not marked as failed, so in practice only the new one.
                    viewLifecycleOwner.lifecycleScope.launch { getWeatherForLocations() }

                    // Refresh the list with the new location
                    setupLocationsList()

                    // Clearing the field also fires the `TextWatcher` below, which schedules one
                    // more report-button check.
                    textEdit.text.clear()

                    // Hide the keyboard now
                    val activity = this@LocationsFragment.activity as MainActivity

                    if (activity.currentFocus != null) {
                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
                    }

                    analytics.logEvent2("location_added", newLoc.describe())
                }
            }

        // City suggestions, empty until a search fills them
        val cityAdapter =
            CityAdapter(MainApplication.appContext, R.layout.city_item, listOf())
        // Starts with no suggestions. While it stays empty, its `count` is 0, which the
        // report-button check below depends on.
        newLocation.setAdapter(cityAdapter)

        newLocation.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Every edit posts its own check 200 ms later, and none is cancelled. Typing
                // "Paris" queues five checks, and each one reads the text and suggestion count as
                // they are when it runs, not when it was posted.
                override fun afterTextChanged(editable: Editable?) {
                    val delaySearch: Runnable = object : Runnable {
                        override fun run() {
                            // Don't show the report button until enough characters have been typed
                            if (newLocation.text.length > 4 && cityAdapter.count == 0) {
                                showReportButton.visibility = View.VISIBLE
                            } else {
                                showReportButton.visibility = View.GONE
                            }
                        }
                    }

                    // A new `Handler` on the main looper is created each time, so the check runs
                    // on the UI thread, where the views may be touched.
                    Handler(Looper.getMainLooper()).postDelayed(delaySearch, 200)
                }
            }
        )

        // The city lookup is launched only when there are no locations yet, in the view lifecycle
        // scope.
        if (model.locations.isEmpty()) {
            viewLifecycleOwner.lifecycleScope.launch {
                CityLookupCoroutine(this@LocationsFragment).run()
            }
        }

        // Runs on every view creation. Locations with stored conditions or a past failure are
        // skipped, so only missing ones cause network calls.
        viewLifecycleOwner.lifecycleScope.launch {
            getWeatherForLocations()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
