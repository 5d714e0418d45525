// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

import android.os.Bundle;
import com.android.billingclient.api.SkuDetails;
import java.util.concurrent.Callable;

/** The buy-intent request with extra params. */
public class j0 implements Callable<Bundle> {
    private final d client;
    private final SkuDetails skuDetails;
    private final String skuType;

    public j0(d client, int apiVersion, SkuDetails skuDetails, String skuType, h_2 params, Bundle extraParams) {
        this.client = client;
        this.skuDetails = skuDetails;
        this.skuType = skuType;
    }

    @Override
    public Bundle call() {
        return client.buyIntent(skuDetails, skuType);
    }
}
