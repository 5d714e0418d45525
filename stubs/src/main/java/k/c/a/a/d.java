// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResult;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The billing client. Products come from the catalogue file billing/catalogue.json; the user
 * never pays here: a purchase exists only when a test adds one with addPurchase.
 */
public class d extends BillingClient {
    /** The client that the purchase screen (ProxyBillingActivity) reports to. */
    public static d active;
    private static final List<Purchase> purchases = new ArrayList<>();

    /** The library version sent with a buy intent. */
    public final String b = "3.0.3";
    /** Route to the app's purchases listener: d.b.a_5.a(result, purchases). */
    public final c0 d;
    public final Context e;
    /** Features of the billing service: subscriptions, their update, extra params, API 9, offers. */
    public boolean i = true;
    public boolean j = true;
    public boolean l = true;
    public boolean m = true;
    public boolean o = true;
    public boolean p = false;
    public final boolean q;
    private boolean ready;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "billing");
        thread.setDaemon(true);
        return thread;
    });

    public d(Context context, PurchasesUpdatedListener listener, boolean pendingPurchases) {
        e = context;
        q = pendingPurchases;
        d = new c0(new b0(new a0(listener)));
        active = this;
    }

    /** For tests only: the user's account holds this purchase from now on. */
    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests only: the user's account holds no purchase. */
    public static void clearPurchases() {
        purchases.clear();
    }

    /** Whether the connection is set up. */
    public boolean a() {
        return ready;
    }

    /** Runs a request to the billing service off the calling thread. */
    public Future<?> d(Callable<?> request, long timeoutMillis, Runnable onTimeout) {
        return executor.submit(request);
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(w.l, null);
        }
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases) {
            SkuDetails product = product(purchase.getSku());
            if (product != null && product.b().equals(skuType)) {
                owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), owned);
    }

    public SkuDetailsResult querySkuDetails(SkuDetailsParams params) {
        if (!ready) {
            return new SkuDetailsResult(w.l, null);
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails product = product(sku);
            if (product != null && product.b().equals(params.getSkuType())) {
                found.add(product);
            }
        }
        return new SkuDetailsResult(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult acknowledgePurchase(AcknowledgePurchaseParams params) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.setAcknowledged();
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        return new BillingResult(BillingResponseCode.ERROR, "Unknown purchase token.");
    }

    /** The service's answer to a buy-intent request: the purchase screen for a known product. */
    Bundle buyIntent(SkuDetails skuDetails, String skuType) {
        Bundle bundle = new Bundle();
        SkuDetails product = product(skuDetails.a());
        if (product == null || !product.b().equals(skuType)) {
            bundle.putInt("RESPONSE_CODE", 4);
            bundle.putString("DEBUG_MESSAGE", "Item is not available for purchase.");
            return bundle;
        }
        Intent intent = new Intent(e, ProxyBillingActivity.class);
        bundle.putInt("RESPONSE_CODE", BillingResponseCode.OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(e, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    private static SkuDetails product(String sku) {
        try (InputStream in = d.class.getResourceAsStream("/billing/catalogue.json")) {
            JSONArray catalogue = new JSONArray(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            for (int index = 0; index < catalogue.length(); index++) {
                if (catalogue.getJSONObject(index).getString("productId").equals(sku)) {
                    return new SkuDetails(catalogue.getJSONObject(index).toString());
                }
            }
            return null;
        } catch (java.io.IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the billing catalogue", e);
        }
    }
}
