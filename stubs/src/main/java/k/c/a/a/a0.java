// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import java.util.List;

/** Delivers a purchase result to the app's PurchasesUpdatedListener. */
public class a0 {
    private final PurchasesUpdatedListener listener;

    a0(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void a(BillingResult result, List<Purchase> purchases) {
        listener.onPurchasesUpdated(result, purchases);
    }
}
