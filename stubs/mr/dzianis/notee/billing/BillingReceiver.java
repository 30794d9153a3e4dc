// Stand-in for the store's billing service (Google Play in-app billing), which cannot run here.
// BillingReceiver hears the store's "purchases updated" broadcast and tells its listener.
package mr.dzianis.notee.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the store's purchase updates on to the listener.
 */
public class BillingReceiver extends BroadcastReceiver {

    public interface UpdatesListener {
        void onBillingUpdate();
    }

    private final UpdatesListener listener;

    public BillingReceiver(UpdatesListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBillingUpdate();
    }
}
