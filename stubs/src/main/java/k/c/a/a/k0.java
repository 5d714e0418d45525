// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

import com.android.billingclient.api.SkuDetails;

/** The buy-intent request that replaces the subscription params.c. */
public class k0 extends o_2 {
    public k0(d client, h_2 params, SkuDetails skuDetails) {
        super(client, skuDetails, "subs");
    }
}
