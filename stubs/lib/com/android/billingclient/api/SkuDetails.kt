/*
 * Plain stand-ins for Play Billing Library 1.x's SkuDetails and Purchase (only 4.0.0+ is served,
 * with another API). The BillingClient stand-in makes them: SkuDetails for each SKU it is asked
 * about (a fixed stand-in price and a description naming the SKU), and a Purchase (token, SKU and
 * the purchase JSON) only when a test has switched it to paid.
 */
package com.android.billingclient.api

class SkuDetails internal constructor(val sku: String, val price: String, val description: String)

class Purchase internal constructor(val sku: String, val purchaseToken: String, val originalJson: String)
