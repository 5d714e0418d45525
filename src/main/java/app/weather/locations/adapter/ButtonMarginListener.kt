package app.weather.locations.adapter

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.LinearLayout

/** Once the dialog shows, spaces its delete button from the cancel button. */
class ButtonMarginListener(private val dialog: AlertDialog) : DialogInterface.OnShowListener {
    override fun onShow(shown: DialogInterface) {
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE) ?: return
        val params = button.layoutParams as? LinearLayout.LayoutParams ?: return
        params.leftMargin = (16 * button.resources.displayMetrics.density).toInt()
        button.layoutParams = params
    }
}
