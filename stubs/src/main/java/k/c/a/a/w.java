// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;

/** The client's fixed results. */
public final class w {
    public static final BillingResult g = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Extra params are not supported.");
    public static final BillingResult h = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Offer tokens are not supported.");
    public static final BillingResult l = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    public static final BillingResult m = new BillingResult(BillingResponseCode.SERVICE_TIMEOUT, "Timeout communicating with service.");
    public static final BillingResult n = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscriptions are not supported.");
    public static final BillingResult o = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscription updates are not supported.");
    public static final BillingResult p = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Multi-item purchases are not supported.");

    private w() {
    }
}
