/*
 * Plain stand-in for play-services-ads' AdView (17.x call form; no ad service is rebuilt): a View
 * that layouts can inflate (constructors (Context) and (Context, AttributeSet); ad attributes such
 * as adSize and adUnitId are not read). loadAd(AdRequest) shows a plain placeholder, a grey box with
 * the word "Ad", and then tells the adListener set at that moment onAdLoaded from a message on the
 * main thread (so a listener set just after loadAd, as the app does, gets it).
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var adListener: AdListener? = null

    private var placeholder: TextView? = null

    fun loadAd(adRequest: AdRequest) {
        if (placeholder == null) {
            val box = TextView(context).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.DKGRAY)
                setBackgroundColor(Color.LTGRAY)
                minHeight = (50 * resources.displayMetrics.density).toInt()
            }
            addView(box, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            placeholder = box
        }
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }
}
