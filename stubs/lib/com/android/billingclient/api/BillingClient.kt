/*
 * Plain stand-in for Play Billing Library 1.x's BillingClient (only 4.0.0+ is served, with another
 * API; billing needs Google Play, so no billing service is rebuilt). It answers UNPAID:
 * startConnection answers OK, querySkuDetailsAsync answers SkuDetails for the asked SKUs, and
 * launchBillingFlow never completes a purchase: the PurchasesUpdatedListener gets USER_CANCELED.
 * The one exception is for tests: a test may set BillingClient.paidForTests = true, and then
 * launchBillingFlow answers OK with a Purchase of the SKU (generated token and JSON). Nothing in
 * the app or its start sets it. Likewise a test may set BillingClient.disconnectedForTests = true:
 * the connection to the billing service is then lost at once (onBillingServiceDisconnected).
 * Every answer comes later, from a message on the main thread.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class BillingClient private constructor(
    private val context: Context,
    private val purchasesListener: PurchasesUpdatedListener
) {

    @Retention(AnnotationRetention.SOURCE)
    annotation class BillingResponse {
        companion object {
            const val OK = 0
            const val USER_CANCELED = 1
        }
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient =
            BillingClient(context, checkNotNull(listener) { "setListener was not called" })
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        if (disconnectedForTests) {
            mainHandler.post { listener.onBillingServiceDisconnected() }
            return
        }
        mainHandler.post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val kind = if (params.type == SkuType.SUBS) "subscription" else "item"
        val details = params.skus.map { sku -> SkuDetails(sku, STAND_IN_PRICE, "Stand-in $kind $sku") }
        mainHandler.post { listener.onSkuDetailsResponse(BillingResponse.OK, details) }
    }

    /** Returns whether the flow was launched; its outcome reaches the PurchasesUpdatedListener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (paidForTests) {
            val purchase = makePurchase(params)
            mainHandler.post { purchasesListener.onPurchasesUpdated(BillingResponse.OK, listOf(purchase)) }
        } else {
            mainHandler.post { purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null) }
        }
        return BillingResponse.OK
    }

    private fun makePurchase(params: BillingFlowParams): Purchase {
        val token = "stand-in-token-" + UUID.randomUUID()
        val now = System.currentTimeMillis()
        val json = JSONObject()
            .put("orderId", "STAND-IN." + now)
            .put("packageName", context.packageName)
            .put("productId", params.sku)
            .put("purchaseTime", now)
            .put("purchaseState", 0)
            .put("purchaseToken", token)
            .put("autoRenewing", params.type == SkuType.SUBS)
            .toString()
        return Purchase(params.sku, token, json)
    }

    companion object {
        private const val STAND_IN_PRICE = "\$0.99"

        /** Set to true by test code alone: launchBillingFlow then completes purchases. */
        @JvmStatic
        var paidForTests = false

        /** Set to true by test code alone: the billing service connection is lost at once. */
        @JvmStatic
        var disconnectedForTests = false

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
