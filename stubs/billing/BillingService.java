/* Stand-in for a billing service, which is not rebuilt: every payment is answered as unpaid (see README). */
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a billing service, which is not rebuilt here: every payment it is asked for is
 * answered as not completed (unpaid). Like a billing service, it answers on the main thread.
 */
public class BillingService {

    public interface PayListener {
        void done(boolean paid);
    }

    /**
     * Asks for a payment of the given amount in yuan; the answer is always unpaid.
     */
    public static void pay(Activity activity, int amount, final PayListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.done(false);
            }
        });
    }
}
