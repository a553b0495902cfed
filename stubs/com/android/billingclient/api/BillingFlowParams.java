// Stand-in for Google Play billing's type of this name (see BillingClient).
package com.android.billingclient.api;

public class BillingFlowParams {

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }
}
