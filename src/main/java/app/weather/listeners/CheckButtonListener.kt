package app.weather.listeners

import android.view.View
import com.google.android.material.button.MaterialButton

/**
 * Keeps the button checked when it is clicked again.
 */
class CheckButtonListener(private val view: View?) : View.OnClickListener {
    /**
     * Uses the constructor's view, not the clicked v; that view must be a non-null MaterialButton.
     */
    override fun onClick(v: View) {
        (view as MaterialButton).isChecked = true
    }
}
