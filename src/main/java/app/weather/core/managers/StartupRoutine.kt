/*
 * Refreshes every placed WeatherWidget by looking up its ids through AppWidgetManager and calling
 * the provider's onUpdate directly with them.
 */
package app.weather.core.managers

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import com.miriro.weather.MainApplication
import com.miriro.weather.widgets.WeatherWidget

/**
 * Brings the home-screen widgets up to date with the stored weather.
 */
class StartupRoutine : Runnable {
    override fun run() {
        val context = MainApplication.appContext
        val manager = AppWidgetManager.getInstance(context)
        val widgetIds = manager.getAppWidgetIds(ComponentName(context, WeatherWidget::class.java))
        // With no widgets placed, onUpdate is not called at all.
        if (widgetIds.isNotEmpty()) {
            WeatherWidget().onUpdate(context, manager, widgetIds)
        }
    }
}
