// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

/** The purchases receiver: hands results on to the app's listener a_5. */
public class b0 {
    public final a0 a_5;

    b0(a0 listener) {
        a_5 = listener;
    }
}
