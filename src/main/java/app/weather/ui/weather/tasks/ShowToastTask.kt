/*
 * Shows a long toast from a posted Runnable only if the fragment is attached and its activity
 * exists and is not finishing.
 */
package app.weather.ui.weather.tasks

import android.widget.Toast
import com.miriro.weather.ui.weather.WeatherFragment

class ShowToastTask(private val fragment: WeatherFragment, private val message: String) : Runnable {

    override fun run() {
        if (fragment.context != null) {
            val activity = fragment.activity
            if (activity != null) {
                // Skipping a finishing activity avoids a toast tied to a screen that is closing.
                if (!activity.isFinishing) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
