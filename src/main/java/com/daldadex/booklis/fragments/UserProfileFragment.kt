/*
 * Shows the signed-in user's profile and subscription inside a swipe-to-refresh view. onCreateView
 * inflates the layout, whose root is the SwipeRefreshLayout, and calls loadProfile. A
 * pull-to-refresh clears the loaded flag, deletes the okhttp cache directory and calls loadProfile
 * again. loadProfile reads billing and the stored user on a background thread, asking UserApi only
 * when no user is stored, and then, on the UI thread, fills the views, wires the subscribe and
 * sign-out buttons and hides the progress indicators.
 */
package com.daldadex.booklis.fragments

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.daldadex.booklis.LoginActivity
import com.daldadex.booklis.R
import com.daldadex.booklis.SubscribeActivity
import com.daldadex.booklis.api.BillingApi
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.database.helpers.UserDBHelper
import com.daldadex.booklis.objects.user.User
import com.daldadex.booklis.utils.NetworkConn
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.jetbrains.anko.uiThread
import org.joda.time.format.DateTimeFormat

class UserProfileFragment : Fragment() {

    /**
     * Set as soon as a load is dispatched, not when it finishes, so a second loadProfile call
     * during a running load returns at once; only the refresh listener resets it.
     */
    private var isProfileLoaded = false

    lateinit var longOpsBar: ProgressBar
    lateinit var swipeToRefresh: SwipeRefreshLayout
    lateinit var container: ViewGroup
    private lateinit var frg: View

    override fun onCreateView(inflater: LayoutInflater, mcontainer: ViewGroup, savedInstanceState: Bundle?): View {
        // Inflated with a null parent, so no layout params come from mcontainer; mcontainer is
        // kept only to reach a Context later.
        frg = inflater.inflate(R.layout.profile_layout, null)
        container = mcontainer
        longOpsBar = frg.findViewById(R.id.longOpsBar)
        // This cast throws ClassCastException unless the root view of profile_layout is a
        // SwipeRefreshLayout.
        swipeToRefresh = frg as SwipeRefreshLayout
        loadProfile()

        swipeToRefresh.setOnRefreshListener {
            isProfileLoaded = false
            // Drop the HTTP cache so the profile is fetched anew
            File("${container.context.cacheDir}/okhttp").deleteRecursively()
            loadProfile()
        }

        return frg
    }

    private fun loadProfile() {
        if (isProfileLoaded) return
        val profileBlock: LinearLayout = frg.findViewById(R.id.profile_block)
        val profileImage: CircleImageView = frg.findViewById(R.id.profile_image)
        val profileFullname: TextView = frg.findViewById(R.id.profile_fullname)
        val profileName: TextView = frg.findViewById(R.id.profile_name)
        val profileEmail: TextView = frg.findViewById(R.id.profile_email)
        val billingInfo: TextView = frg.findViewById(R.id.subscribeInfo)
        val subsBtn: Button = frg.findViewById(R.id.subsBtn)
        val signOut: Button = frg.findViewById(R.id.signOut)

        profileBlock.visibility = View.GONE
        // During a swipe refresh the swipe spinner already shows progress, so the separate bar
        // appears only for the initial load.
        if (!swipeToRefresh.isRefreshing) {
            longOpsBar.visibility = View.VISIBLE
        }

        doAsync {
            val ctx = container.context
            val api = UserApi(ctx)
            val db = UserDBHelper(ctx)
            var profile: User? = null
            // Billing is fetched on every load, whether the user comes from the local database or
            // from the network.
            val billing = BillingApi(ctx).get()
            val storedUser = db.read()
            // A locally stored user wins over the network; the API is asked only when nothing is
            // stored and netStatus does not report "unknown", otherwise profile stays null.
            profile = if (storedUser == null) {
                if (NetworkConn.netStatus(container.context) == "unknown") {
                    null
                } else {
                    api.getMe()
                }
            } else {
                storedUser.toDataObject()
            }

            uiThread {
                if (profile == null) {
                    try {
                        // The catch absorbs the IllegalStateException thrown by resources when the
                        // fragment is no longer attached by the time this callback runs.
                        Toast.makeText(activity, resources.getString(R.string.network_error), Toast.LENGTH_SHORT).show()
                    } catch (e: IllegalStateException) {
                    }
                } else {
                    // The photo is requested only while connected; any IllegalArgumentException
                    // from Glide is swallowed so the text fields below are still filled.
                    if (NetworkConn.isNetworkConnected(ctx)) {
                        try {
                            Glide
                                    .with(container.context)
                                    .load(profile!!.photo)
                                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                                    .into(profileImage)
                        } catch (e: IllegalArgumentException) {

                        }
                    }
                    profileFullname.text = profile!!.full_name
                    profileName.text = profile!!.name
                    profileEmail.text = profile!!.email
                }
                // Listeners are attached even when profile is null, so subscribing and signing out
                // stay reachable after a failed load.
                subsBtn.setOnClickListener {
                    startActivity(Intent(container.context, SubscribeActivity::class.java))
                }
                signOut.setOnClickListener {
                    MaterialDialog.Builder(container.context)
                            .title(R.string.sign_out)
                            .content(R.string.sute_sign_out_q)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .onPositive { _, _ ->
                                doAsyncResult {
                                    // Only the jwt key is removed; other UserSettings entries and
                                    // the UserDBHelper record are left as they are. The blocking
                                    // get waits for this edit, so LoginActivity starts after the
                                    // token is gone.
                                    container.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().remove("jwt").apply()
                                    true
                                }.get()
                                container.context.startActivity(Intent(container.context, LoginActivity::class.java))
                            }
                            .show()
                }
                if (billing != null) {
                    // expire has to match yyyy-MM-dd HH:mm:ss or parseDateTime throws; toLocalDate
                    // drops the time part before display.
                    val expireDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(billing.expire).toLocalDate()
                    // The ISO 639-2 code rus selects name_ru and the dd.MM.yyyy format; any other
                    // language gets name_en and dd/MM/yyyy. The two conditions are complementary,
                    // so exactly one assignment runs.
                    if (Locale.getDefault().isO3Language == "rus") {
                        billingInfo.text = billing.name_ru + ", подписка до " + expireDate.toString("dd.MM.yyyy")
                    }
                    if (Locale.getDefault().isO3Language != "rus") {
                        billingInfo.text = billing.name_en + ", subscribed till " + expireDate.toString("dd/MM/yyyy")
                    }
                }
                // Runs on both the success and the failure path, so the indicators always clear
                // and the block reappears, with empty fields when loading failed.
                longOpsBar.visibility = View.GONE
                profileBlock.visibility = View.VISIBLE
                swipeToRefresh.isRefreshing = false
            }
        }
        isProfileLoaded = true
    }
}
