// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

import android.os.Bundle;
import com.android.billingclient.api.SkuDetails;

/** The buy-intent request with extra params; the stand-in service answers it like the plain one. */
public class j0 extends o_2 {
    public j0(d client, int apiVersion, SkuDetails skuDetails, String skuType, h_2 params, Bundle extraParams) {
        super(client, skuDetails, skuType);
    }
}
