// Stand-in for the Appodeal ads SDK, which is not served here: a plain stand-in that shows no ad
// and calls the callbacks the app sets, so the app's ad code runs.
package com.appodeal.ads.native_ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.appodeal.ads.NativeAd;

/** Shows the title of the native ad set on it. */
public class NativeAdViewAppWall extends FrameLayout {
    private final TextView title;

    public NativeAdViewAppWall(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = new TextView(context);
        addView(title);
    }

    public void setNativeAd(NativeAd nativeAd) {
        title.setText(nativeAd.getTitle());
    }
}
