// Stand-in for the Appodeal ads SDK, which is not served here: a plain stand-in that shows no ad
// and calls the callbacks the app sets, so the app's ad code runs.
package com.appodeal.ads;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER_VIEW = 64;
    public static final int NATIVE = 512;

    private static int initializedTypes;
    private static BannerCallbacks bannerCallbacks;
    private static InterstitialCallbacks interstitialCallbacks;
    /** What a user would see: whether the banner is up, and how many interstitials were shown. */
    public static boolean bannerShown;
    public static int interstitialsShown;

    private Appodeal() {
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        initializedTypes |= adTypes;
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    /** An ad of this type is ready once its type is initialized. */
    public static boolean isLoaded(int adType) {
        return (initializedTypes & adType) == adType;
    }

    public static boolean show(Activity activity, int adType) {
        if (!isLoaded(adType)) {
            return false;
        }
        if (adType == BANNER_VIEW) {
            bannerShown = true;
            if (bannerCallbacks != null) {
                bannerCallbacks.onBannerLoaded(50, false);
                bannerCallbacks.onBannerShown();
            }
        } else if (adType == INTERSTITIAL) {
            interstitialsShown++;
            if (interstitialCallbacks != null) {
                interstitialCallbacks.onInterstitialLoaded(false);
                interstitialCallbacks.onInterstitialShown();
                interstitialCallbacks.onInterstitialClosed();
            }
        }
        return true;
    }

    public static void hide(Activity activity, int adType) {
        if (adType == BANNER_VIEW) {
            bannerShown = false;
        }
    }

    /** Up to count native ads, once native ads are initialized. */
    public static List<NativeAd> getNativeAds(int count) {
        List<NativeAd> ads = new ArrayList<>();
        for (int index = 0; isLoaded(NATIVE) && index < count; index++) {
            ads.add(new NativeAd("Ad " + (index + 1)));
        }
        return ads;
    }
}
