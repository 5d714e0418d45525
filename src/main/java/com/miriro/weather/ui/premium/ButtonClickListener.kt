/*
 * Handles taps on the premium screen. Kind 0 builds purchase parameters from the subscription
 * details held in the fragment's billingState and asks the billing client for a buy intent. Kind 1
 * leaves for the weather screen. The purchase path checks the item list, fills an h_2 object and
 * tests it against the client's boolean flags; the first failing check passes its own w value to
 * client.d.b.a_5.a and stops. When all checks pass, a j0, k0 or o_2 task goes to client.d, and its
 * Future is awaited for up to 5000 ms. A Bundle with response code 0 starts ProxyBillingActivity;
 * analytics events are logged afterwards whatever the outcome.
 */
package com.miriro.weather.ui.premium

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.SkuDetails
import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import k.c.a.a.d
import k.c.a.a.h_2
import k.c.a.a.i_2
import k.c.a.a.j0
import k.c.a.a.k0
import k.c.a.a.o_2
import k.c.a.a.w
import k.i.b.e.h.l.a
import org.json.JSONException
import org.json.JSONObject

/**
 * PremiumFragment creates one instance per button, kind 0 for the try-premium button and kind 1
 * for the close button, and supplies the billing state, activity, analytics and navigation used
 * here. Any other kind throws NullPointerException when the button is clicked.
 */
class ButtonClickListener(private val kind: Int, private val fragment: PremiumFragment) :
        View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // billingState.skuDetails is read once into currentSkuDetails. A null value skips
                // the whole purchase attempt and leads to the fallback at the end of this branch.
                val billingState = fragment.billingState
                val activity = fragment.requireActivity()
                val currentSkuDetails = billingState.skuDetails
                // Builds the purchase parameters and launches the billing flow for the loaded subscription
                run flow@{
                    // Returning to the flow label leaves only this run block, so the analytics and
                    // fallback code after it still runs when the offer-token check abandons the
                    // launch.
                    if (currentSkuDetails != null) {
                        // The list is built from the single loaded entry, but the checks below
                        // accept any size: it must be non-empty, hold no null, and with more than
                        // one entry every entry must share the first entry's b() and c() values.
                        val bSkuDetailsList = ArrayList<SkuDetails>()
                        bSkuDetailsList.add(currentSkuDetails)
                        if (bSkuDetailsList.isEmpty()) {
                            throw IllegalArgumentException("SkuDetails must be provided.")
                        }
                        for (i in 0 until bSkuDetailsList.size) {
                            if (bSkuDetailsList[i] == null) {
                                throw IllegalArgumentException("SKU cannot be null.")
                            }
                        }
                        if (bSkuDetailsList.size > 1) {
                            val firstDetails = bSkuDetailsList[0]
                            val firstType = firstDetails.b()
                            for (i in 0 until bSkuDetailsList.size) {
                                if (firstType != bSkuDetailsList[i].b()) {
                                    throw IllegalArgumentException("SKUs should have the same type.")
                                }
                            }
                            val firstPackage = firstDetails.c()
                            for (i in 0 until bSkuDetailsList.size) {
                                if (firstPackage != bSkuDetailsList[i].c()) {
                                    throw IllegalArgumentException("All SKUs must have the same package name.")
                                }
                            }
                        }
                        // Only g (the item list) and a get content from the loaded details; b, c,
                        // d and e are null, f is 0 and h is false, so the branches below that test
                        // those fields take their empty path.
                        val flowParams = h_2()
                        // a is true whenever the first entry's c() is non-empty. For example, a
                        // non-empty c() makes extraParamsChecks true below, so the launch then
                        // needs client.l.
                        flowParams.a = !bSkuDetailsList[0].c().isEmpty()
                        flowParams.b = null
                        flowParams.e = null
                        flowParams.c = null
                        flowParams.d = null
                        flowParams.f = 0
                        flowParams.g = bSkuDetailsList
                        flowParams.h = false
                        // The billing client is cast to d. A null billingClient skips the launch
                        // without passing any result on, and only the analytics below are
                        // recorded.
                        val billingClient = billingState.billingClient
                        if (billingClient != null) {
                            val client: d = billingClient as d
                            // When client.a() is false, w.l is passed to client.d.b.a_5.a with a
                            // null second argument, and nothing else happens in the flow.
                            if (!client.a()) {
                                val disconnectedResult = w.l
                                client.d.b.a_5.a(disconnectedResult, null)
                            } else {
                                // sales is a copy of flowParams.g. Its first entry supplies the
                                // type, package name and offer data used for the request, and
                                // skuType is that entry's b().
                                val sales = ArrayList<SkuDetails>()
                                sales.addAll(flowParams.g)
                                val skuDetails = sales[0]
                                val skuType = skuDetails.b()
                                // The checks run in this order: a "subs" type requires client.i, a
                                // set c requires client.j, any extra parameter requires client.l,
                                // and more than one item requires client.o. The first failing
                                // check passes its own w value and ends the flow.
                                if (skuType == "subs" && !client.i) {
                                    a.b("BillingClient", "Current client doesn't support subscriptions.")
                                    val subsUnsupportedResult = w.n
                                    client.d.b.a_5.a(subsUnsupportedResult, null)
                                } else {
                                    val oldSku = flowParams.c
                                    if (oldSku != null && !client.j) {
                                        a.b("BillingClient", "Current client doesn't support subscriptions update.")
                                        val subsUpdateUnsupportedResult = w.o
                                        client.d.b.a_5.a(subsUpdateUnsupportedResult, null)
                                    } else {
                                        var extraParamsChecks = false
                                        // Any one of these means the request carries extra
                                        // parameters: h true, b or e non-null, non-zero f, or a
                                        // true. With the values set above, only a can be true,
                                        // through a non-empty package name.
                                        if (flowParams.h || flowParams.b != null || flowParams.e != null || flowParams.f != 0 || flowParams.a) {
                                            extraParamsChecks = true
                                        }
                                        if (extraParamsChecks && !client.l) {
                                            a.b("BillingClient", "Current client doesn't support extra params for buy intent.")
                                            val extraParamsUnsupportedResult = w.g
                                            client.d.b.a_5.a(extraParamsUnsupportedResult, null)
                                        } else if (sales.size > 1 && !client.o) {
                                            a.b("BillingClient", "Current client doesn't support multi-item purchases.")
                                            val multiItemUnsupportedResult = w.p
                                            client.d.b.a_5.a(multiItemUnsupportedResult, null)
                                        } else {
                                            // Joins the toString() of each item with ", ". For two
                                            // items X and Y the text becomes "X, Y", and for one
                                            // item it is just X. The same text is reused in every
                                            // log message below.
                                            var skuListStr = ""
                                            var i = 0
                                            while (i < sales.size) {
                                                val skuName = sales[i].toString()
                                                skuListStr = skuListStr + skuName
                                                if (i < sales.size - 1) {
                                                    skuListStr += ", "
                                                }
                                                i++
                                            }
                                            // The StringBuilder number is only an initial
                                            // capacity: 41 covers the two fixed phrases (28 + 13
                                            // characters), and longer text still grows the
                                            // builder.
                                            a.a(
                                                    "BillingClient",
                                                    StringBuilder((skuListStr.length + 41) + skuType.length)
                                                            .append("Constructing buy intent for ").append(skuListStr)
                                                            .append(", item type: ").append(skuType).toString()
                                            )
                                            val fut: Future<*>
                                            // With client.l, the request uses j0 and carries a
                                            // Bundle of extra parameters; otherwise no bundle is
                                            // built.
                                            if (client.l) {
                                                val apiV9Supported = client.m
                                                val enablePendingPurchaseApi = client.q
                                                val libraryVersion = client.b
                                                // result collects the optional keys. Apart from
                                                // playBillingLibraryVersion, which is always set
                                                // from client.b, a key is added only when its value
                                                // is non-empty, non-zero or true, so the receiver
                                                // finds absent keys rather than empty values.
                                                val result = Bundle()
                                                result.putString("playBillingLibraryVersion", libraryVersion)
                                                val prorationMode = flowParams.f
                                                if (prorationMode != 0) {
                                                    result.putInt("prorationMode", prorationMode)
                                                }
                                                if (!TextUtils.isEmpty(flowParams.b)) {
                                                    result.putString("accountId", flowParams.b)
                                                }
                                                if (!TextUtils.isEmpty(flowParams.e)) {
                                                    result.putString("obfuscatedProfileId", flowParams.e)
                                                }
                                                if (flowParams.h) {
                                                    result.putBoolean("vr", true)
                                                }
                                                // skusToReplace wraps the single c value in a
                                                // one-element ArrayList, because putStringArrayList
                                                // takes an ArrayList.
                                                if (!TextUtils.isEmpty(flowParams.c)) {
                                                    result.putStringArrayList(
                                                            "skusToReplace",
                                                            ArrayList(
                                                                    Arrays.asList(
                                                                            *arrayOf(
                                                                                    flowParams.c
                                                                            )
                                                                    )
                                                            )
                                                    )
                                                }
                                                if (!TextUtils.isEmpty(flowParams.d)) {
                                                    result.putString("oldSkuPurchaseToken", flowParams.d)
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    result.putString("oldSkuPurchaseId", null)
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    result.putString("paymentsSessionData", null)
                                                }
                                                // enablePendingPurchases is added only when both
                                                // client.m and client.q are true.
                                                if (apiV9Supported && enablePendingPurchaseApi) {
                                                    result.putBoolean("enablePendingPurchases", true)
                                                }
                                                // The three offer lists get one entry per item,
                                                // empty string or 0 included, so their indices line
                                                // up with sales. skuDetailsTokens gets an entry only
                                                // for a non-empty token and can be shorter. Each has
                                                // flag turns true once any item has a non-empty or
                                                // non-zero value.
                                                val skuDetailsTokens = ArrayList<String?>()
                                                val offerIdTokens = ArrayList<String?>()
                                                val offerIds = ArrayList<String?>()
                                                val offerTypes = ArrayList<Int>()
                                                var hasOfferIdToken = false
                                                var hasOfferId = false
                                                var hasOfferType = false
                                                for (i in 0 until sales.size) {
                                                    val sku = sales[i]
                                                    // optString returns an empty string when the key is
                                                    // absent, so an item without skuDetailsToken adds
                                                    // nothing.
                                                    if (!sku.b.optString("skuDetailsToken").isEmpty()) {
                                                        skuDetailsTokens.add(sku.b.optString("skuDetailsToken"))
                                                    }
                                                    // offer_id_token comes from parsing sku.a as a fresh
                                                    // JSON object. A JSONException yields an empty token
                                                    // instead of failing the launch.
                                                    val originalJson: String = sku.a
                                                    var offerIdToken: String
                                                    offerIdToken = try {
                                                        JSONObject(originalJson).optString("offer_id_token")
                                                    } catch (e: JSONException) {
                                                        ""
                                                    }
                                                    val offerId = sku.b.optString("offer_id")
                                                    // optInt gives 0 when offer_type is absent, and 0
                                                    // counts as no offer type.
                                                    val offerType = sku.b.optInt("offer_type")
                                                    offerIdTokens.add(offerIdToken)
                                                    hasOfferIdToken =
                                                        hasOfferIdToken or !TextUtils.isEmpty(offerIdToken)
                                                    offerIds.add(offerId)
                                                    hasOfferId =
                                                        hasOfferId or !TextUtils.isEmpty(offerId)
                                                    offerTypes.add(offerType)
                                                    hasOfferType = hasOfferType or (offerType != 0)
                                                }
                                                if (!skuDetailsTokens.isEmpty()) {
                                                    result.putStringArrayList("skuDetailsTokens", skuDetailsTokens)
                                                }
                                                // Offer id tokens require client.o. Without it, w.h
                                                // is passed on and return@flow abandons the launch
                                                // before any task is started.
                                                if (hasOfferIdToken) {
                                                    if (!client.o) {
                                                        val offerTokenUnsupportedResult = w.h
                                                        client.d.b.a_5.a(offerTokenUnsupportedResult, null)
                                                        return@flow
                                                    }
                                                    result.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens)
                                                }
                                                if (hasOfferId) {
                                                    result.putStringArrayList("SKU_OFFER_ID_LIST", offerIds)
                                                }
                                                if (hasOfferType) {
                                                    result.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes)
                                                }
                                                // hasSkuPackageName records whether skuPackageName
                                                // was added; the apiVersion 15 choice below depends
                                                // on it.
                                                var hasSkuPackageName = false
                                                if (!TextUtils.isEmpty(skuDetails.c())) {
                                                    result.putString("skuPackageName", skuDetails.c())
                                                    hasSkuPackageName = true
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    result.putString("accountName", null)
                                                }
                                                // additionalSkus lists a() of every item after the
                                                // first, because the first item is passed to the
                                                // task separately as skuDetails.
                                                if (sales.size > 1) {
                                                    val additionalSkusList = ArrayList<String>(sales.size - 1)
                                                    var i = 1
                                                    while (i < sales.size) {
                                                        additionalSkusList.add(sales[i].a())
                                                        i++
                                                    }
                                                    result.putStringArrayList("additionalSkus", additionalSkusList)
                                                }
                                                // PROXY_PACKAGE is read from the intent that started
                                                // the host activity. When it is present, its name
                                                // and its installed versionName are added, the
                                                // version being looked up through client.e's
                                                // packageManager.
                                                if (!TextUtils.isEmpty(activity.intent.getStringExtra("PROXY_PACKAGE"))) {
                                                    result.putString(
                                                            "proxyPackage",
                                                            activity.intent.getStringExtra("PROXY_PACKAGE")
                                                    )
                                                    try {
                                                        result.putString(
                                                                "proxyPackageVersion",
                                                                client.e.packageManager.getPackageInfo(
                                                                        activity.intent.getStringExtra("PROXY_PACKAGE"),
                                                                        0
                                                                ).versionName
                                                        )
                                                    } catch (e: PackageManager.NameNotFoundException) {
                                                        // A package missing from the device records the text
                                                        // "package not found" instead of failing the launch.
                                                        result.putString("proxyPackageVersion", "package not found")
                                                    }
                                                }
                                                // Takes the first case that applies: client.p with a
                                                // package name gives 15, else client.m gives 9, else
                                                // h gives 7, else 6. For example, p false and m true
                                                // gives 9.
                                                val apiVersion =
                                                        if (client.p && hasSkuPackageName) 15 else if (client.m) 9 else if (flowParams.h) 7 else 6
                                                // j0 receives the client, apiVersion, first item,
                                                // type, parameters and bundle. client.d is given the
                                                // task with 5000 and a null Runnable, and returns
                                                // the Future awaited below.
                                                fut = client.d(
                                                        j0(
                                                                client,
                                                                apiVersion,
                                                                skuDetails,
                                                                skuType,
                                                                flowParams,
                                                                result
                                                        ), 5000, null as Runnable?
                                                )
                                            } else {
                                                // Without client.l, the extra bundle is not built.
                                                // k0 is used when flowParams.c is set, and o_2
                                                // otherwise.
                                                fut = if (flowParams.c != null) client.d(
                                                        k0(
                                                                client,
                                                                flowParams,
                                                                skuDetails
                                                        ), 5000, null as Runnable?
                                                ) else {
                                                    client.d(
                                                            o_2(
                                                                    client,
                                                                    skuDetails,
                                                                    skuType
                                                            ), 5000, null as Runnable?
                                                    )
                                                }
                                            }
                                            // get waits at most 5000 ms. The result is cast to
                                            // Bundle, so a result of any other type ends up in the
                                            // generic Exception handler.
                                            try {
                                                val buyIntentBundle = fut.get(5000, TimeUnit.MILLISECONDS) as Bundle
                                                // The value a.d returns for the bundle decides the
                                                // outcome: 0 launches the purchase screen, and any
                                                // other value is wrapped in an i_2 carrying that
                                                // code.
                                                val responseCode = a.d(buyIntentBundle, "BillingClient")
                                                a.e(buyIntentBundle, "BillingClient")
                                                if (responseCode != 0) {
                                                    // Capacity 52 is the 41-character fixed text plus up
                                                    // to 11 characters for an Int, as in -2147483648.
                                                    a.b(
                                                            "BillingClient",
                                                            StringBuilder(52).append("Unable to buy item, Error response code: ")
                                                                    .append(responseCode).toString()
                                                    )
                                                    val failedResult = i_2()
                                                    failedResult.a = responseCode
                                                    client.d.b.a_5.a(failedResult, null)
                                                } else {
                                                    // ProxyBillingActivity is started from the
                                                    // fragment's host activity, carrying the bundle's
                                                    // BUY_INTENT PendingIntent under the same key.
                                                    val intent = Intent(activity, ProxyBillingActivity::class.java)
                                                    intent.putExtra(
                                                            "BUY_INTENT",
                                                            buyIntentBundle.getParcelable<PendingIntent>("BUY_INTENT")
                                                    )
                                                    activity.startActivity(intent)
                                                }
                                            } catch (timeout: TimeoutException) {
                                                // A timeout is reported as w.m. Capacity 68 is 50
                                                // characters of fixed text before the item list plus
                                                // 18 after it.
                                                a.b(
                                                        "BillingClient",
                                                        StringBuilder((skuListStr.length + 68)).append("Time out while launching billing flow: ; for sku: ")
                                                                .append(skuListStr).append("; try to reconnect").toString()
                                                )
                                                val timeoutResult = w.m
                                                client.d.b.a_5.a(timeoutResult, null)
                                            } catch (cancelled: CancellationException) {
                                                // A cancelled task is treated like a timeout, with
                                                // the same message and the same w.m result.
                                                a.b(
                                                        "BillingClient",
                                                        StringBuilder((skuListStr.length + 68)).append("Time out while launching billing flow: ; for sku: ")
                                                                .append(skuListStr).append("; try to reconnect").toString()
                                                )
                                                val timeoutResult = w.m
                                                client.d.b.a_5.a(timeoutResult, null)
                                            } catch (error: Exception) {
                                                // Any other exception from waiting or casting, such
                                                // as an ExecutionException, is reported as w.l.
                                                // Capacity 69 is one more than above, because
                                                // "Exception" is one character longer than "Time
                                                // out".
                                                a.b(
                                                        "BillingClient",
                                                        StringBuilder((skuListStr.length + 69)).append("Exception while launching billing flow: ; for sku: ")
                                                                .append(skuListStr).append("; try to reconnect").toString()
                                                )
                                                val errorResult = w.l
                                                client.d.b.a_5.a(errorResult, null)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // flowSuccess only tells whether details are loaded, read again from billingState;
                // a refused or failed launch still leaves it true.
                val flowSuccess = billingState.skuDetails != null
                // subscription_try_pressed is logged on every click of this button. Without loaded
                // details, the user is also sent to the weather screen, which logs
                // main_screen_opened.
                fragment.analytics.logEvent2("subscription_try_pressed", "")
                if (!flowSuccess) {
                    fragment.analytics.logEvent2("subscription_package_not_available", "")
                    fragment.openWeatherScreen()
                }
            }
            1 -> {
                // Navigation happens first, so main_screen_opened is logged before
                // subscription_close.
                fragment.openWeatherScreen()
                fragment.analytics.logEvent2("subscription_close", "")
            }
            else -> {
                throw NullPointerException()
            }
        }
    }
}
