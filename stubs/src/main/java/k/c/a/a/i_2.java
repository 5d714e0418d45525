// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

import com.android.billingclient.api.BillingResult;

/** A result built by the client; its code is set through field a. */
public class i_2 extends BillingResult {
    public i_2() {
        super(0, "");
    }
}
