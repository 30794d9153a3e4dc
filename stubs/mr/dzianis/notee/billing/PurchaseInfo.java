// Stand-in for the store's billing service (Google Play in-app billing), which cannot run here.
// PurchaseInfo is one purchase the store reports; this stand-in never makes one itself, only a
// test hands one in (BillingClient.addTestPurchase).
package mr.dzianis.notee.billing;

/**
 * An owned item: its sku, whether it renews, and the signature the app checks it with.
 */
public class PurchaseInfo {
    private final String sku;
    private final boolean autoRenewing;
    private final String signature;
    private final String encodedSku;

    public PurchaseInfo(String sku, boolean autoRenewing, String signature, String encodedSku) {
        this.sku = sku;
        this.autoRenewing = autoRenewing;
        this.signature = signature;
        this.encodedSku = encodedSku;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getSignature() {
        return signature;
    }

    public String getEncodedSku() {
        return encodedSku;
    }
}
