// Stand-in for the store's billing service (Google Play in-app billing), which cannot run here.
// PurchaseInventory is the answer to an inventory query: the items the user owns.
package mr.dzianis.notee.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned items by sku.
 */
public class PurchaseInventory {
    private final Map<String, PurchaseInfo> purchases = new HashMap<>();

    void addPurchase(PurchaseInfo purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * The purchase of the sku, or null when it is not owned.
     */
    public PurchaseInfo getPurchase(String sku) {
        return purchases.get(sku);
    }
}
