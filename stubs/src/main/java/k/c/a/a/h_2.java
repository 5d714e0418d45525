// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

import com.android.billingclient.api.SkuDetails;
import java.util.ArrayList;

/**
 * Billing flow parameters: a has a product package, b account id, c old sku, d old purchase
 * token, e profile id, f proration mode, g the products, h VR purchase.
 */
public class h_2 {
    public boolean a;
    public String b;
    public String c;
    public String d;
    public String e;
    public int f;
    public ArrayList<SkuDetails> g;
    public boolean h;
}
