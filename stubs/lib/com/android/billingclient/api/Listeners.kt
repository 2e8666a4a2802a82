/*
 * Plain stand-ins for Play Billing Library 1.x's listener interfaces (only 4.0.0+ is served, with
 * another API): PurchasesUpdatedListener, BillingClientStateListener and
 * SkuDetailsResponseListener, in the form the app implements them (response codes are
 * BillingClient.BillingResponse values).
 */
package com.android.billingclient.api

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>)
}
