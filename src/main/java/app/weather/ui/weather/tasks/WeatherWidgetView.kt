package app.weather.ui.weather.tasks

import android.content.Context
import android.widget.FrameLayout
import com.miriro.weather.R

/**
 * Small view that shows the time, temperature and weather icons of a forecast item.
 */
class WeatherWidgetView : FrameLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    private fun init(context: Context) {
        // Attaches the weather_widget layout as children of this frame, so findViewById on the
        // widget finds its views.
        inflate(context, R.layout.weather_widget, this)
    }
}
