// Stand-in for the in-app billing client that AdsManager calls as c_2 (subscriptions that remove the ads).
// No billing service is reachable here: every product answers "not purchased". Only a test's own call to
// setPurchasedForTest can mark one purchased; a purchase flow started by the app changes nothing.
package d.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class c_2 {

    /**
     * The callbacks the client gives its owner: a purchase history restored, b a billing error,
     * c the client is ready, d a product purchased.
     */
    public interface c_3 {
        void a();

        void b(int errorCode, Throwable error);

        void c();

        void d(String productId, h details);
    }

    /** The error reported when a purchase is asked for: no billing service to buy from. */
    private static final int BILLING_UNAVAILABLE = 3;

    private static final Set<String> purchasedForTests = new HashSet<>();

    private final c_3 handler;
    private boolean released;

    public c_2(Context context, String licenseKey, c_3 handler) {
        this.handler = handler;
        // The owner hears that the client is ready once the caller has returned, as from a
        // service connection.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    c_2.this.handler.c();
                }
            }
        });
    }

    /** For tests only: marks a product as purchased (or not) for every client. */
    public static void setPurchasedForTest(String productId, boolean purchased) {
        synchronized (purchasedForTests) {
            if (purchased) {
                purchasedForTests.add(productId);
            } else {
                purchasedForTests.remove(productId);
            }
        }
    }

    /** Loads the owned purchases from the store: there is none to load from. */
    public boolean y() {
        return false;
    }

    /** Whether the subscription is active. */
    public boolean w(String productId) {
        synchronized (purchasedForTests) {
            return purchasedForTests.contains(productId);
        }
    }

    /** Starts a subscription purchase: none can start, so the owner hears a billing error. */
    public boolean G(Activity activity, String productId) {
        handler.b(BILLING_UNAVAILABLE, null);
        return false;
    }

    /** Handles an activity result: no purchase flow of this client is ever pending, so none is claimed. */
    public boolean t(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Releases the client; no callback follows. */
    public void C() {
        released = true;
    }
}
