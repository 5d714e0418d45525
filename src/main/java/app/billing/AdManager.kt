/*
 * Wraps the Appodeal SDK for one activity: init starts the SDK, showBanner and hideBanner control
 * the bottom banner, and showInterstitial shows a full-screen ad at most once per interval. The
 * activity field must be set before any call, because every SDK call passes it. bannerHidden is
 * shared state: once hideBanner sets it, both showBanner and showInterstitial return early, and
 * this class never clears it. The SDK callbacks report events to Analytics and update the
 * timestamp that spaces interstitials apart.
 */
package app.billing

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerCallbacks
import com.appodeal.ads.InterstitialCallbacks

class AdManager {

    private val infoLogger: (String) -> Int = { message -> Log.i("AdManager", message) }
    private val errorLogger: (String, Throwable) -> Int = { message, exception -> Log.e("AdManager", message, exception) }

    /**
     * Checked first by showInterstitial; false blocks interstitials whatever the timing.
     */
    var interstitialEnabled: Boolean = true
    /**
     * Set only by hideBanner within this class; while true it suppresses both banners and
     * interstitials.
     */
    var bannerHidden: Boolean = false
    /**
     * Elapsed-realtime millis of the last interstitial that was shown, clicked or closed; 0 means
     * none yet, which lets the first one show at once.
     */
    private var lastInterstitialTime: Long = 0

    private val analytics = Analytics

    /**
     * Must be assigned before init or any show or hide call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity

    /**
     * Minimum gap between interstitials in milliseconds, 30 000 by default.
     */
    var interstitialIntervalMs: Int = 30 * 1000

    /**
     * Starts the ad SDK for the banner, interstitial and native ads.
     */
    fun init() {
        Appodeal.initialize(activity, "YOUR_APPODEAL_APP_KEY", Appodeal.INTERSTITIAL or Appodeal.BANNER_VIEW or Appodeal.NATIVE)
    }

    fun hideBanner() {

        // The flag is set before hiding, so a later showBanner call or a banner callback retry
        // sees it and does nothing.
        bannerHidden = true
        Appodeal.hide(activity, Appodeal.BANNER_VIEW)
    }

    fun showBanner() {

        if (bannerHidden) {
            return
        }
        // Callbacks are registered again on every call; both failure callbacks call showBanner, so
        // the banner keeps being retried until a show succeeds or bannerHidden becomes true.
        Appodeal.setBannerCallbacks(object : BannerCallbacks {
            override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
                infoLogger("onBannerLoaded")
            }

            override fun onBannerExpired() {
                analytics.logEvent2("bottom_ad_expired", "")
            }

            override fun onBannerClicked() {
                analytics.logEvent2("bottom_ad_clicked", "")
            }

            override fun onBannerFailedToLoad() {
                infoLogger("onBannerFailedToLoad")
                showBanner()
            }

            override fun onBannerShown() {
                infoLogger("onBannerShown")
                analytics.logEvent2("bottom_ad_shown", "")
            }

            override fun onBannerShowFailed() {
                infoLogger("onBannerShowFailed")
                showBanner()
            }

        })
        Appodeal.show(activity, Appodeal.BANNER_VIEW)
    }

    fun showInterstitial() {

        if (!interstitialEnabled) {
            return
        }
        if (bannerHidden) {
            return
        }
        // now is read once, before the callbacks are set, and is compared with the timestamp those
        // callbacks update.
        val now = SystemClock.elapsedRealtime()
        Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
            override fun onInterstitialLoaded(isPrecache: Boolean) {
                infoLogger("onInterstitialLoaded")
            }

            override fun onInterstitialShown() {
                infoLogger("onInterstitialShown")
                // Showing, clicking and closing all reset the timestamp, so the gap is counted
                // from the latest of these events.
                lastInterstitialTime = SystemClock.elapsedRealtime()
                analytics.logEvent2("interstitial_ad_shown", "")
            }

            override fun onInterstitialFailedToLoad() {
                infoLogger("onInterstitialFailedToLoad")
            }

            override fun onInterstitialExpired() {
                infoLogger("onInterstitialExpired")
            }

            override fun onInterstitialClosed() {
                lastInterstitialTime = SystemClock.elapsedRealtime()
                analytics.logEvent2("interstitial_ad_closed", "")
            }

            override fun onInterstitialClicked() {
                lastInterstitialTime = SystemClock.elapsedRealtime()
                analytics.logEvent2("interstitial_ad_clicked", "")
            }

            override fun onInterstitialShowFailed() {
            }

        })
        Appodeal.isLoaded(Appodeal.INTERSTITIAL)
        // The first call always shows, because the timestamp is 0. Otherwise, with the 30 000 ms
        // default and a last event at 100 000, now = 131 000 gives 130 000 < 131 000 and shows,
        // while now = 125 000 skips.
        if (lastInterstitialTime == 0L || (lastInterstitialTime + interstitialIntervalMs) < now) {
            Appodeal.show(activity, Appodeal.INTERSTITIAL)
        }
    }

    companion object {

        /**
         * Shared instance; callers still have to set its activity before use.
         */
        val instance = AdManager()
    }
}
