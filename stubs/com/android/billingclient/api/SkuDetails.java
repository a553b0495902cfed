// Stand-in for Google Play billing's type of this name (see BillingClient).
package com.android.billingclient.api;

public class SkuDetails {
}
