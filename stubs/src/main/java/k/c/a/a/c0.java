// Stand-in for the Play Billing client internals (k.c.a.a.*) that ButtonClickListener calls by
// these names. Written from those calls; Play Billing itself is not served here.
package k.c.a.a;

/** Holds the purchases receiver of a client. */
public class c0 {
    public final b0 b;

    c0(b0 receiver) {
        b = receiver;
    }
}
