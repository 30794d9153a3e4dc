// Stand-in for the store's billing service (Google Play in-app billing), which cannot run here.
// It answers as a store would for a user who has paid for nothing: setup succeeds, the inventory
// is empty and every purchase flow ends with the user cancelling. Only a test may put a purchase
// into the inventory (addTestPurchase) or take the store away (setTestUnavailable); nothing here
// checks or signs a purchase.
package mr.dzianis.notee.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection to the store. Every answer comes later on the main thread, as the store's does.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, PurchaseInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, PurchaseInfo purchase);
    }

    /** Purchases a test has handed in; every inventory query returns them. */
    private static final List<PurchaseInfo> testPurchases = new ArrayList<>();
    /** Set by a test: the device has no store, so setup fails. */
    private static boolean testUnavailable = false;

    private final Handler handler;
    private boolean busy = false;
    private boolean debugLogging = false;

    /**
     * The key is the store's public key the real service checks its answers with; this stand-in
     * gets no signed answers.
     */
    public BillingClient(Context context, String key) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * For tests only: the purchase is in the inventory of every query from now on.
     */
    public static void addTestPurchase(PurchaseInfo purchase) {
        synchronized (testPurchases) {
            testPurchases.add(purchase);
        }
    }

    /**
     * For tests only: removes the purchases handed in by addTestPurchase.
     */
    public static void clearTestPurchases() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    /**
     * For tests only: with true, every setup from now on fails as on a device without the store.
     */
    public static void setTestUnavailable(boolean unavailable) {
        testUnavailable = unavailable;
    }

    public void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void log(String message) {
        if (debugLogging)
            Log.d(TAG, message);
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("setup finished");
                if (testUnavailable)
                    listener.onSetupFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                else
                    listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
            }
        });
    }

    /**
     * True while a query or a purchase flow is under way; callers start no other one then.
     */
    public boolean isConnected() {
        return busy;
    }

    public void queryInventory(final InventoryListener listener) {
        busy = true;
        final PurchaseInventory inventory = new PurchaseInventory();
        synchronized (testPurchases) {
            for (PurchaseInfo purchase : testPurchases)
                inventory.addPurchase(purchase);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                busy = false;
                log("inventory loaded");
                listener.onInventoryLoaded(
                        new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Starts buying the sku. No store screen opens here: the flow ends as if the user cancelled.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, final PurchaseListener listener, String payload) {
        busy = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                busy = false;
                log("purchase flow cancelled");
                listener.onPurchaseFinished(
                        new BillingResult(BillingResult.USER_CANCELLED, "User canceled."), null);
            }
        });
    }

    /**
     * Whether the activity result belongs to a purchase flow; never, as no store screen is opened.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Drops the answers not yet delivered.
     */
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        busy = false;
    }
}
