// Stand-in for the store's billing service (Google Play in-app billing), which cannot run here.
// BillingResult is the outcome of one request to the store.
package mr.dzianis.notee.billing;

/**
 * The response code and message of a billing request; 0 is success.
 */
public class BillingResult {
    public static final int OK = 0;
    /** The store is missing or too old on this device. */
    public static final int BILLING_UNAVAILABLE = 3;
    /** The user left the purchase flow without paying. */
    public static final int USER_CANCELLED = -1005;

    private final int responseCode;
    private final String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSuccess() {
        return responseCode == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response: " + responseCode + ")";
    }
}
