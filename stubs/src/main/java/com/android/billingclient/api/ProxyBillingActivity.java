// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x), which is not served here.
// Only the members the app calls; see stubs/README section in the project README.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started with the buy intent. The Play purchase screen can't be had here, so the flow ends as
 * if the user backed out of it: USER_CANCELED reaches the app's purchases listener, nothing is
 * bought.
 */
public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        k.c.a.a.d client = k.c.a.a.d.active;
        if (client != null) {
            client.d.b.a_5.a(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled."), null);
        }
        finish();
    }
}
