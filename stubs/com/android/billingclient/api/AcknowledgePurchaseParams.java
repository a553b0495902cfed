// Stand-in for Google Play billing's type of this name (see BillingClient).
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }
}
