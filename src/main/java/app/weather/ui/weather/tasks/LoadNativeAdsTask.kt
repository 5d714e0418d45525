/*
 * A Runnable that calls WeatherFragment.loadNativeAds with the given fragment, so the load can be
 * posted to a handler or view.
 */
package app.weather.ui.weather.tasks

import com.miriro.weather.ui.weather.WeatherFragment

class LoadNativeAdsTask(private val fragment: WeatherFragment) : Runnable {

    override fun run() {
        WeatherFragment.loadNativeAds(fragment)
    }
}
