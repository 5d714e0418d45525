/*
 * Shows the settings screen and keeps the user's choices stored. When the view is created, stored
 * settings are parsed into Settings.DEFAULT and copied into the fragment's own settings field, and
 * the switches and toggle groups are set from that copy. Change listeners are attached only after
 * that. Each listener changes one field of settings, then saveSettings writes the whole object,
 * and every listener except the location switch's also calls updateNotification to rebuild or
 * cancel the ongoing notification. Moves to the map, paywall and support screens all go through
 * navigateTo, which acts only while this screen is the current destination.
 */
package com.miriro.weather.ui.settings

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButtonToggleGroup
import com.miriro.weather.MainApplication
import com.miriro.weather.R
import app.billing.Analytics
import app.billing.WeatherNotifier
import app.billing.WeatherPrefs
import app.weather.listeners.CheckButtonListener
import app.weather.model.Settings
import app.weather.model.WeatherModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class SettingsFragment : Fragment() {

    private val logTag: String = "SettingsFragment"
    /**
     * Returns the Int that Log.e gives back; navigateTo uses it to log a failed navigation
     * together with its exception.
     */
    private val logError: (msg: String, e: Throwable) -> Int = { msg, e -> Log.e(logTag, msg, e) }
    private val infoLogger: (message: String) -> Int = { message: String ->
        Log.i(logTag, message)
    }
    private val analytics = Analytics
    private val settingsStore: WeatherPrefs = WeatherPrefs.instance
    /**
     * Working copy that the listeners write into; onViewCreated replaces it before any control
     * reads it, so the value set here lasts only until then.
     */
    private var settings: Settings = Settings.DEFAULT

    companion object {
        const val UNSET = 0
        /**
         * Writes all of the settings, not just the changed field, so each save replaces the
         * whole stored settings string.
         */
        private fun saveSettings(settingsFragment: SettingsFragment) {
            val settingsStore = settingsFragment.settingsStore
            // The string below comes from Settings.toString(), which is called on Settings itself
            // and not on this instance, so Settings.DEFAULT is pointed at this fragment's copy
            // just before it.
            Settings.DEFAULT = settingsFragment.settings
            val settingsString = Settings.toString()
            settingsStore.saveString("settings", settingsString, true)
        }

        /**
         * The notification is rebuilt while the ongoing notification is enabled, and cancelled
         * once it is turned off.
         */
        private fun updateNotification(settingsFragment: SettingsFragment) {
            // Reads Settings.DEFAULT rather than the fragment's field, so it must run after
            // saveSettings, as every listener below does.
            val settings = Settings.DEFAULT
            if (settings.showOngoingNotification) {
                WeatherNotifier().updateNotification(MainApplication.appContext)
            } else {
                WeatherNotifier().cancelNotifications()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logged on every view creation, including each return to this screen from the back stack.
        analytics.logEvent2("settings_opened", "")
        // Stored settings replace the in-memory ones before any control is set, so the screen
        // shows what was last saved. If nothing is stored, Settings.DEFAULT is left as it is.
        val settingsString = settingsStore.getSettings()
        if (settingsString != null) {
            // The Stable configuration does not ignore unknown keys, so the stored string has to
            // match the fields Settings declares.
            Settings.DEFAULT = Json(JsonConfiguration.Stable).parse(Settings.serializer(), settingsString)
        }
        // The listeners below change this object; saveSettings makes it Settings.DEFAULT again
        // (the notifier replaces Settings.DEFAULT with the stored copy) and writes it.
        settings = Settings.DEFAULT
        val back_button: View = view.findViewById(R.id.back_button)
        back_button.setOnClickListener { run { navigateTo(R.id.action_settingsFragment_to_weatherMapFragment) } }

        val timeGroup = view.findViewById<MaterialButtonToggleGroup>(R.id.timeGroup)
        val tempGroup = view.findViewById<MaterialButtonToggleGroup>(R.id.tempGroup)
        val windGroup = view.findViewById<MaterialButtonToggleGroup>(R.id.windGroup)
        val pressureGroup = view.findViewById<MaterialButtonToggleGroup>(R.id.pressureGroup)
        val locationSwitch = view.findViewById<SwitchCompat>(R.id.locationSwitch)
        val showOngoingNotificationSwitch = view.findViewById<SwitchCompat>(R.id.showOngoingNotification)
        // Initial states are set before any listener is attached, so restoring them triggers no
        // save and no notification update. A unit value outside the ranges listed below leaves
        // that group with no button checked.
        locationSwitch.isChecked = settings.trackLocation
        showOngoingNotificationSwitch.isChecked = settings.showOngoingNotification
        // Temperature: 0 = Celsius, 1 = Fahrenheit
        if (settings.temperatureUnits == 0) {
            tempGroup.check(R.id.tempC)
        } else if (settings.temperatureUnits == 1) {
            tempGroup.check(R.id.tempF)
        }
        // Wind speed: 0 = m/s, 1 = km/h, 2 = mph
        if (settings.windSpeedUnits == 0) {
            windGroup.check(R.id.windms)
        } else if (settings.windSpeedUnits == 1) {
            windGroup.check(R.id.windkmh)
        } else if (settings.windSpeedUnits == 2) {
            windGroup.check(R.id.windmph)
        }
        // Pressure: 0 = mm, 1 = inches, 2 = kPa, 3 = mbar
        if (settings.pressureUnits == 0) {
            pressureGroup.check(R.id.pressuremm)
        } else if (settings.pressureUnits == 1) {
            pressureGroup.check(R.id.pressureinches)
        } else if (settings.pressureUnits == 2) {
            pressureGroup.check(R.id.pressurekpa)
        } else if (settings.pressureUnits == 3) {
            pressureGroup.check(R.id.pressurembar)
        }
        // Time format: 0 = 12-hour, 1 = 24-hour
        if (settings.timeFormat == 0) {
            timeGroup.check(R.id.timeFormatPM)
        } else if (settings.timeFormat == 1) {
            timeGroup.check(R.id.timeFormat24)
        }
        // Each child of the four toggle groups gets its own CheckButtonListener, built from that
        // child and set as the child's click listener. This is separate from the group listeners
        // added below.
        val groups = arrayOf(timeGroup, pressureGroup, windGroup, tempGroup)
        for (group in groups) {
            val count = group.childCount
            for (j in 0 until count) {
                val button = group.getChildAt(j)
                button.setOnClickListener(CheckButtonListener(button))
            }
        }
        // Location changes are only saved; the notification is left as it is.
        locationSwitch.setOnCheckedChangeListener { _, isEnabled ->
            settings.trackLocation = isEnabled
            saveSettings(this)
        }

        showOngoingNotificationSwitch.setOnCheckedChangeListener { _, isEnabled ->
            settings.showOngoingNotification = isEnabled
            saveSettings(this)
            // Runs after saveSettings, so the notification is built or cancelled from the value
            // just set.
            updateNotification(this)
        }

        // The third lambda argument, whether the button became checked, is not read, so any event
        // naming tempC or tempF writes that button's unit. Any other id changes nothing.
        tempGroup.addOnButtonCheckedListener { _, checkedId, _ ->
            if (checkedId == R.id.tempC) {
                settings.temperatureUnits = 0
                saveSettings(this)
                updateNotification(this)
            } else if (checkedId == R.id.tempF) {
                settings.temperatureUnits = 1
                saveSettings(this)
                updateNotification(this)
            }
        }

        timeGroup.addOnButtonCheckedListener { _, checkedId, _ ->
            if (checkedId == R.id.timeFormat24) {
                settings.timeFormat = 1
                saveSettings(this)
                updateNotification(this)
            } else if (checkedId == R.id.timeFormatPM) {
                settings.timeFormat = 0
                saveSettings(this)
                updateNotification(this)
            }
        }

        // Same pattern as temperature: windms, windkmh and windmph store 0, 1 and 2, matching the
        // checks made at startup.
        windGroup.addOnButtonCheckedListener { _, checkedId, _ ->
            if (checkedId == R.id.windmph) {
                settings.windSpeedUnits = 2
                saveSettings(this)
                updateNotification(this)
            } else if (checkedId == R.id.windkmh) {
                settings.windSpeedUnits = 1
                saveSettings(this)
                updateNotification(this)
            } else if (checkedId == R.id.windms) {
                settings.windSpeedUnits = 0
                saveSettings(this)
                updateNotification(this)
            }
        }

        // The pressure buttons store 0 to 3 in the same order as the startup mapping; an unknown
        // id saves nothing.
        pressureGroup.addOnButtonCheckedListener { _, checkedId, _ ->
            if (checkedId == R.id.pressuremm) {
                settings.pressureUnits = 0
                saveSettings(this)
                updateNotification(this)
            } else if (checkedId == R.id.pressureinches) {
                settings.pressureUnits = 1
                saveSettings(this)
                updateNotification(this)
            } else if (checkedId == R.id.pressurekpa) {
                settings.pressureUnits = 2
                saveSettings(this)
                updateNotification(this)
            } else if (checkedId == R.id.pressurembar) {
                settings.pressureUnits = 3
                saveSettings(this)
                updateNotification(this)
            }
        }

        // The premium block is hidden when getNa() returns true or the weather model has not
        // loaded; only otherwise does it get a click that opens the paywall. The check runs once
        // per view, so a model that loads later shows the block only after the view is created
        // again.
        val isNa = settingsStore.getNa()
        val premiumBlock: View = view.findViewById(R.id.premium_block)
        if (isNa || !WeatherModel.DEFAULT.loaded) {
            premiumBlock.visibility = View.GONE
        } else {
            premiumBlock.setOnClickListener { run { navigateTo(R.id.action_settingsFragment_to_paywallFragment) } }
        }

        val supportText: View = view.findViewById(R.id.support_text)
        supportText.setOnClickListener { run { navigateTo(R.id.action_settingsFragment_to_supportFragment) } }
    }

    /**
     * Navigates only while the controller's current destination is settings_screen. Once a first
     * tap has moved away, a second tap would otherwise run this screen's action from the new
     * destination, which the navigation library rejects with an exception. findNavController also
     * throws when no NavController is found. Both cases end in the catch, which logs the error and
     * drops the tap.
     */
    private fun navigateTo(action: Int) {
        try {
            val isCorrectFragment = findNavController().currentDestination?.id == R.id.settings_screen
            if (isCorrectFragment) {
                findNavController().navigate(action)
            }
        } catch (e: Exception) {
            logError("Cannot navigate to settings", e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
