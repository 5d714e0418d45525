package app.weather.locations.adapter

import android.content.DialogInterface

/** A dialog button that only closes the dialog. */
class NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = Unit

    companion object {
        val INSTANCE = NoOpClickListener()
    }
}
