// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

import android.os.Bundle;
import com.android.billingclient.api.SkuDetails;
import java.util.concurrent.Callable;

/** The buy-intent request that replaces the subscription params.c. */
public class k0 implements Callable<Bundle> {
    private final d client;
    private final SkuDetails skuDetails;

    public k0(d client, h_2 params, SkuDetails skuDetails) {
        this.client = client;
        this.skuDetails = skuDetails;
    }

    @Override
    public Bundle call() {
        return client.buyIntent(skuDetails, "subs");
    }
}
