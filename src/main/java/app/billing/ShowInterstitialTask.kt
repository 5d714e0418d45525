/*
 * Wraps AdManager.showInterstitial in a Runnable so that it can be posted or scheduled.
 */
package app.billing

class ShowInterstitialTask(private val adManager: AdManager) : Runnable {

    override fun run() {
        adManager.showInterstitial()
    }
}
