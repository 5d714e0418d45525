// Stand-in for the Appodeal ads SDK, which is not served here: a plain stand-in that shows no ad
// and calls the callbacks the app sets, so the app's ad code runs.
package com.appodeal.ads;

public interface BannerCallbacks {
    void onBannerLoaded(int height, boolean isPrecache);

    void onBannerFailedToLoad();

    void onBannerShown();

    void onBannerShowFailed();

    void onBannerClicked();

    void onBannerExpired();
}
