/*
 * Shows the message as a long toast on the locations fragment's activity, and only while that
 * fragment has a context and an activity that is not finishing.
 */
package app.weather.locations.adapter

import android.widget.Toast
import com.miriro.weather.ui.locations.LocationsFragment

class ToastRunnable(private val fragment: LocationsFragment, private val message: String): Runnable {

    override fun run() {
        if ((fragment.context != null) && (fragment.activity != null) && (!fragment.activity!!.isFinishing)) {
            Toast.makeText(fragment.activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
