/*
 * Hides or shows a view once an animation ends: the type string "hide" sets it GONE, "show" sets
 * it VISIBLE, and any other value leaves it unchanged.
 */
package com.daldadex.booklis.audio

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class AnimatorListener(
        private val view: View,
        private val type: String) : AnimatorListenerAdapter() {



    override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
        super.onAnimationEnd(animation, isReverse)
        if (type == "hide") {
            view.visibility = View.GONE
        }
        if (type == "show") {
            view.visibility = View.VISIBLE
        }
    }
}
