/*
 * Gets one device position from the fused location client and passes it to the weather model and
 * the visible weather screen. requestLocation first tries the cached last location; if that is
 * null, it registers locationCallback for live updates. Both paths end in handleLocation, which
 * also clears the requestingLocation flag shared by all of them. Set activity and fusedClient
 * before calling requestLocation, because a null fusedClient means no request is made.
 */
package app.billing

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.weather.model.Location as Location2
import app.weather.model.WeatherModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.miriro.weather.MainActivity
import com.miriro.weather.ui.weather.WeatherFragment

object LocationHelper {
    var activity: Activity? = null
    /**
     * The unchecked cast throws if activity is null or is not a MainActivity.
     */
    val mainActivity: MainActivity
        get() = activity as MainActivity

    var fusedClient: FusedLocationProviderClient? = null
    private var requestingLocation: Boolean = false

    @android.annotation.SuppressLint("MissingPermission")
    fun requestLocation() {
        // Blocks overlapping requests until handleLocation clears the flag.
        if (requestingLocation) {
            return
        }
        // Returning before the flag is set lets a later call try again once permission is granted.
        if (ContextCompat.checkSelfPermission(
                mainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // no permissions available
            return
        }
        // Set until a fix is handled, so requests made meanwhile add no second one.
        requestingLocation = true
        // request last location
        val task =
            fusedClient?.lastLocation
        // lastLocation can succeed with null when no cached fix exists; only then are live updates
        // requested.
        task?.addOnSuccessListener { location ->
                if (location != null) {
                    // success

                    handleLocation(location)
                } else {
                    // unavailable, request location update which will be received via callback
                    // must check permissions first
                    if (ContextCompat.checkSelfPermission(
                            mainActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        val request = LocationRequest()
                        request.isWaitForAccurateLocation = true
                        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                        // Requests an accurate high-accuracy fix every 20 × 1000 = 20000 ms,
                        // delivered on the main looper, so handleLocation runs on the UI thread.
                        request.interval = 20L * 1000
                        fusedClient?.requestLocationUpdates(
                            request,
                            locationCallback,
                            Looper.getMainLooper()
                        )
                    }
                }
            }
    }


    private val locationCallback: LocationCallback =
        object : LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                if (result == null) {
                    return
                }

                for (location in result.locations) {
                    if (location == null) {
                        continue

                    }
                    handleLocation(location)
                    // Here this is the callback object, so this call unregisters it. The loop does
                    // not break, so any later non-null location in the same batch is still
                    // handled.
                    fusedClient?.removeLocationUpdates(this)


                }
            }
        }

    private fun handleLocation(location: Location) {
        requestingLocation = false
        WeatherModel.DEFAULT.currentLocation =
            Location2().apply {
                this.lat = location.latitude
                this.lng = location.longitude
            }

        val currentActivity = mainActivity
        var fragment: Fragment? = null
        try {
            // Takes the first visible child of the first top-level fragment. If either list is
            // empty, the exception is logged and fragment stays null.
            fragment = currentActivity.supportFragmentManager.fragments[0].childFragmentManager.fragments.find { it != null && it.isVisible }
        } catch (e: Exception) {
            currentActivity.errorLogger.invoke("Cannot get visible fragment", e)
        }

        val weatherFragment =
            fragment as? WeatherFragment

        if (weatherFragment != null) {
            val state = weatherFragment.state
            val home = state.homeLocation

            if (home != null) {
                val current = state.currentLocation
                if (current != null) {
                    // a home of 0,0 counts as unset; otherwise it is near within 0.01 degrees
                    var near = false
                    // Example: home 51.50,-0.12 and current 51.505,-0.125 differ by 0.005 on each
                    // axis, so the locations are near and nothing is logged. A home of 0,0 leaves
                    // near false, so coordinates are logged.
                    if (home.lat != 0.0 || home.lng != 0.0) {
                        near = Math.abs(home.lat - current.lat) <= 0.01 && Math.abs(home.lng - current.lng) <= 0.01
                    }
                    if (!near) {
                        weatherFragment.logLocationCoordinates()
                    }
                }
            }
            // An unset home also logs, so only a set home that is near skips logging.
            if (weatherFragment.state.homeLocation == null) {
                weatherFragment.logLocationCoordinates()
            }
        }
    }

}
