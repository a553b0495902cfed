// Stand-in for Google Play's billing library, whose service can't run here. It answers on the main looper,
// unpaid (USER_CANCELED, no purchase) unless a test's own call to letPurchasesThrough lets a purchase through.
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static boolean purchasesLetThrough;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static void letPurchasesThrough(boolean letThrough) {
        purchasesLetThrough = letThrough;
    }

    /**
     * The context is ignored here, while the real builder keeps it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always reports OK once the main looper runs, whereas the real client binds to the Play
     * service and can report failure.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(OK));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        // Gives one empty SkuDetails per requested sku instead of data from the store.
        for (String sku : params.skus)
            details.add(new SkuDetails());
        BillingResult result = new BillingResult(ready ? OK : BillingResponseCode.SERVICE_DISCONNECTED);
        List<SkuDetails> answer = ready ? details : null;
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result, answer));
    }

    /**
     * Shows no purchase screen; the answer depends only on the static switch.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(purchasesLetThrough ? OK : BillingResponseCode.USER_CANCELED);
        List<Purchase> purchases = purchasesLetThrough ? Collections.singletonList(new Purchase(UUID.randomUUID().toString())) : null;
        mainHandler.post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onConsumeResponse(new BillingResult(OK), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(OK)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
