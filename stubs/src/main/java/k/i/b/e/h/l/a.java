// Stand-in for the billing library's log and bundle helper (k.i.b.e.h.l.a) that
// ButtonClickListener calls by this name. Written from those calls.
package k.i.b.e.h.l;

import android.os.Bundle;
import android.util.Log;

public final class a {
    private a() {
    }

    public static void a(String tag, String message) {
        Log.v(tag, message);
    }

    public static void b(String tag, String message) {
        Log.w(tag, message);
    }

    /** The response code of a service bundle; a bundle without one counts as an error. */
    public static int d(Bundle bundle, String tag) {
        if (bundle == null || !bundle.containsKey("RESPONSE_CODE")) {
            b(tag, "Unexpected null bundle or missing response code.");
            return 6;
        }
        return bundle.getInt("RESPONSE_CODE");
    }

    public static String e(Bundle bundle, String tag) {
        return bundle == null ? "" : bundle.getString("DEBUG_MESSAGE", "");
    }
}
