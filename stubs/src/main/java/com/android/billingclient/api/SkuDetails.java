// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x), which is not served here.
// Only the members the app calls; see stubs/README section in the project README.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product from the catalogue: a is its JSON text, b the parsed object. */
public class SkuDetails {
    public final String a;
    public final JSONObject b;

    public SkuDetails(String json) throws JSONException {
        a = json;
        b = new JSONObject(json);
    }

    public String getSku() {
        return b.optString("productId");
    }

    public String getPrice() {
        return b.optString("price");
    }

    /** The product id. */
    public String a() {
        return getSku();
    }

    /** The product type, "subs" or "inapp". */
    public String b() {
        return b.optString("type");
    }

    /** The package the product belongs to. */
    public String c() {
        return b.optString("packageName");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + a;
    }
}
