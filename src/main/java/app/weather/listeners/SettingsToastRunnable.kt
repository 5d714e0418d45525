/*
 * Shows the message as a long toast on the settings fragment's activity, but only while the
 * fragment has a context and an unfinished activity.
 */
package app.weather.listeners

import android.widget.Toast
import com.miriro.weather.ui.settings.SettingsFragment

class SettingsToastRunnable(private val fragment: SettingsFragment, private val message: String): Runnable {

    override fun run() {
        if ((fragment.context != null) && (fragment.activity != null) && (!fragment.activity!!.isFinishing)) {
            Toast.makeText(fragment.activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
