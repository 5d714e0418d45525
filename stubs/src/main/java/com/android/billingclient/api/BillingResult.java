// Stand-in for Google Play Billing (com.android.billingclient:billing 3.x), which is not served here.
// Only the members the app calls; see stubs/README section in the project README.
package com.android.billingclient.api;

/** A response code with its debug message; the client reads and sets the code as field a. */
public class BillingResult {
    public int a;
    public String b;

    public BillingResult(int responseCode, String debugMessage) {
        a = responseCode;
        b = debugMessage;
    }

    public int getResponseCode() {
        return a;
    }

    public String getDebugMessage() {
        return b;
    }
}
