// Stand-in for the Appodeal ads SDK, which is not served here: a plain stand-in that shows no ad
// and calls the callbacks the app sets, so the app's ad code runs.
package com.appodeal.ads;

public class NativeAd {
    private final String title;

    public NativeAd(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
