/*
 * Fills up to two native ad layouts on the weather fragment when run, and does nothing if the
 * fragment has no context.
 */
package app.weather.ui.weather.tasks

import com.appodeal.ads.NativeAd
import com.miriro.weather.R
import com.miriro.weather.ui.weather.WeatherFragment

class ShowNativeAdsTask(private val fragment: WeatherFragment, private val nativeAds: List<NativeAd>) : Runnable {

    override fun run() {
        if (fragment.context != null) {
            // nativeAds must be non-empty, since index 0 is read unconditionally; ads after the
            // second are ignored.
            WeatherFragment.showNativeAd(fragment, nativeAds[0], R.id.native_layout_0)
            if (nativeAds.size > 1) {
                WeatherFragment.showNativeAd(fragment, nativeAds[1], R.id.native_layout_1)
            }
        }
    }
}
