/*
 * Plain stand-ins for Play Billing Library 1.x's request parameters (only 4.0.0+ is served, with
 * another API): SkuDetailsParams.newBuilder().setSkusList().setType().build() for
 * querySkuDetailsAsync, and BillingFlowParams.newBuilder().setSku().setType().build() for
 * launchBillingFlow.
 */
package com.android.billingclient.api

/**
 * Both builders default the type to INAPP; the SKU list is copied at set time, and
 * BillingFlowParams.build throws IllegalStateException if setSku never ran.
 */
class SkuDetailsParams private constructor(internal val skus: List<String>, internal val type: String) {

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP

        fun setSkusList(skusList: List<String>): Builder = apply { skus = ArrayList(skusList) }

        fun setType(type: String): Builder = apply { this.type = type }

        fun build(): SkuDetailsParams = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(internal val sku: String, internal val type: String) {

    class Builder internal constructor() {
        private var sku: String? = null
        private var type = BillingClient.SkuType.INAPP

        fun setSku(sku: String): Builder = apply { this.sku = sku }

        fun setType(type: String): Builder = apply { this.type = type }

        fun build(): BillingFlowParams = BillingFlowParams(checkNotNull(sku) { "setSku was not called" }, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
