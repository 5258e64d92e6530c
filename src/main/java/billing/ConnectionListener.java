package billing;

import com.android.billingclient.api.BillingResult;

/**
 * Listener interface for notifications about the billing service connection.
 */
public interface ConnectionListener {

    /**
     * Called to notify that setup is complete.
     *
     * @param billingResult The billing result.
     */
     void onBillingSetupFinished(BillingResult billingResult);
    /**
     * Called to notify that connection to billing service was lost.
     */
    void onBillingServiceDisconnected();
}
