// Stand-in for Play Billing's SkuDetailsResponseListener (com.android.billingclient 2.x API); see
// BillingClient.kt. Written in Java, as the library is, so its list arrives as a platform type:
// the app's callers take it both as nullable and as not null.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
