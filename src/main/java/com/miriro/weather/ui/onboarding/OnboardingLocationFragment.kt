/*
 * Shows the onboarding location screen and handles its allow-location button. If neither fine nor
 * coarse location is granted, the click asks for both permissions. Otherwise it moves to the
 * premium screen and logs "premium_screen_opened". Every click logs "tutorial_1st_screen_allow",
 * whichever branch ran.
 */
package com.miriro.weather.ui.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import app.billing.Analytics
import app.billing.LocationHelper
import com.miriro.weather.R

class OnboardingLocationFragment : Fragment() {

    private val logTag: String = "OnboardingLocationFragment"

    private val errorLogger: (s: String, e: Throwable) -> Int = { s: String, e: Throwable ->
        Log.e(logTag, s, e)
    }


    private val infoLogger: (s: String) -> Int = { s: String ->
        Log.i(logTag, s)
    }

    private val analytics = Analytics

    /**
     * The permission check reads mainActivity from this object, so mainActivity must be set before
     * the button is clicked.
     */
    private var locationHelper = LocationHelper

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_locations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.allowLocationButton).setOnClickListener {

            // The request is made only when both checks fail, so having either fine or coarse
            // permission is enough to continue.
            if (ContextCompat.checkSelfPermission(
                    locationHelper.mainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    locationHelper.mainActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request code 2 is what identifies this request when the result comes back to
                // the activity. The screen does not navigate here, so the user has to click again
                // after granting.
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    2
                )
            } else {
                try {
                    // The destination check keeps a second click, after the first one has already
                    // navigated away, from calling navigate again from the wrong screen.
                    if (NavHostFragment.findNavController(this).currentDestination?.id == R.id.navigation_onboarding) {
                        findNavController().navigate(R.id.premium_screen)
                        analytics.logEvent2("premium_screen_opened", "")
                    }

                } catch (e: Exception) {
                    // A navigation failure is logged and swallowed, and "premium_screen_opened" is
                    // not logged.
                    errorLogger("Cannot navigate to weather", e)
                }
            }

            // This is outside the try and both branches, so it is logged even when the permission
            // request or navigation happens.
            analytics.logEvent2("tutorial_1st_screen_allow", "")


        }
    }

    /**
     * This override only calls super, so it adds no cleanup.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
