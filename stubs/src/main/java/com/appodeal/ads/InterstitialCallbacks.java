// Stand-in for the Appodeal ads SDK, which is not served here: a plain stand-in that shows no ad
// and calls the callbacks the app sets, so the app's ad code runs.
package com.appodeal.ads;

public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialShowFailed();

    void onInterstitialClicked();

    void onInterstitialClosed();

    void onInterstitialExpired();
}
