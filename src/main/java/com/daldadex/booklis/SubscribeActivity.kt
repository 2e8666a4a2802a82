/*
 * Shows the subscription offer and handles its purchase through the Play Billing library. onCreate
 * connects a BillingClient, and only a successful setup leads to buildSKUList, which queries the
 * monthly subscription and fills a price, a description and a buy button found by ID names built
 * from the SKU. Tapping buy launches the billing flow, and results reach the purchases listener,
 * which passes each purchase to handlePurchase. That method posts the token, the SKU and the
 * Base64 of the purchase JSON off the main thread, runs BillingOps fullCheck, and then on the UI
 * thread clears the okhttp cache directory and opens BasicActivity.
 */
package com.daldadex.booklis

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.daldadex.booklis.api.ApiRequest
import com.daldadex.booklis.utils.BillingOps
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.util.Locale

class SubscribeActivity : AppCompatActivity() {
    lateinit var longOpsBar: ProgressBar
    lateinit var reconnect_block: LinearLayout
    lateinit var reconnectBtn: Button
    lateinit var billingClient: BillingClient


    /**
     * Holds the subscription rows, which are kept hidden until the SKU query answers.
     */
    private lateinit var subsList : LinearLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        val actionBar = supportActionBar
        // The bar is set just above, so the non-null assertion holds as long as the layout has a
        // Toolbar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

        subsList = findViewById<View>(R.id.subs_list) as LinearLayout

        reconnect_block = findViewById<View>(R.id.error_connection) as LinearLayout
        longOpsBar = findViewById<View>(R.id.longOpsBar) as ProgressBar
        reconnectBtn = findViewById<View>(R.id.reconnect) as Button

        // Stays visible until either the SKU query answers or the billing service disconnects.
        longOpsBar.visibility = View.VISIBLE

        billingClient = BillingClient.newBuilder(this).setListener(object : PurchasesUpdatedListener {
            override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
                // Non-OK codes, such as a cancelled flow, and a null list are ignored, so the
                // screen stays as it is.
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }
        }).build()


        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(@BillingClient.BillingResponse responseCode: Int) {
                // On any other setup code nothing more runs, and the progress bar keeps spinning.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    buildSKUList()
                }
            }

            override fun onBillingServiceDisconnected() {
                reconnect_block.visibility = View.VISIBLE
                longOpsBar.visibility = View.GONE

                // Reconnecting starts a new copy of this activity from its own intent, and this
                // instance is not finished.
                reconnectBtn.setOnClickListener {
                    startActivity(this@SubscribeActivity.intent)
                }
            }
        })


    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    fun buildSKUList() {


        // Only one SKU is queried, and its string is also the prefix of the view IDs looked up
        // below.
        val skuList = arrayListOf("com.daldadex.booklis.monthly")

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>) {
                // Process the result.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    for (skuDetails in skuDetailsList) {

                        // The IDs are resolved by name, so "com.daldadex.booklis.monthly" becomes
                        // "com.daldadex.booklis.monthly.amount". If getIdentifier finds no such
                        // name it returns 0, and the view would be null.
                        val cost = findViewById<TextView>(resources.getIdentifier(skuDetails.sku + ".amount", "id", packageName))
                        val desc = findViewById<TextView>(resources.getIdentifier(skuDetails.sku + ".desc", "id", packageName))
                        val buy = findViewById<Button>(resources.getIdentifier(skuDetails.sku + ".buy", "id", packageName))


                        val month_text = findViewById<View>(R.id.month_text) as TextView


                        val locale = Locale.getDefault()
                        // Any language other than Russian gets the English suffix, and a Russian
                        // locale keeps the text from the layout.
                        if (locale.getISO3Language() != "rus") {
                            month_text.text = " / month"
                        }



                        cost.text = skuDetails.price
                        desc.text = skuDetails.description
                        // The listener captures this skuDetails, so each button starts the flow
                        // for its own SKU.
                        buy.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val flowParams = BillingFlowParams.newBuilder()
                                        .setSku(skuDetails.sku)
                                        .setType(BillingClient.SkuType.SUBS)
                                        .build()
                                billingClient.launchBillingFlow(this@SubscribeActivity, flowParams)
                            }
                        })


                    }
                }


                // This runs whatever the response code is, so a failed query still shows the list,
                // just without prices filled in.
                val subs_list = findViewById<LinearLayout>(R.id.subs_list)
                subs_list.visibility = View.VISIBLE

                longOpsBar.visibility = View.GONE
            }
        })


    }


    private fun handlePurchase(purchase: Purchase) {


        // The network call and the check run on a background thread, and the later UI work is
        // posted back through uiThread.
        doAsync {


            val apiRequest = ApiRequest(this@SubscribeActivity)
            // Send subscription data to the server
            apiRequest.sendReq(
                    "https://service.example/callbacks/billing/in-app", "POST",
                    mapOf(
                            "purchaseToken" to purchase.purchaseToken,
                            "sku" to purchase.sku,
                            "data" to Base64.encodeToString(purchase.originalJson.toByteArray(), Base64.DEFAULT)
                    )
            )


            // This runs only after sendReq has returned.
            BillingOps(this@SubscribeActivity).fullCheck()


            uiThread {

                // Removes the directory named okhttp under cacheDir.
                File(this@SubscribeActivity.cacheDir.toString() + File.separator + "okhttp").deleteRecursively()

                this@SubscribeActivity.startActivity(Intent(this@SubscribeActivity, BasicActivity::class.java))
                // Finishing takes this screen off the back stack, so going back does not return to
                // the offer.
                finish()

            }


        }
    }


}
