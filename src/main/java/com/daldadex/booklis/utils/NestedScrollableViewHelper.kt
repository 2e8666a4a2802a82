/*
 * Tells the sliding-up panel how far a NestedScrollView is scrolled, measured from the top when
 * sliding up and from the bottom otherwise. Any other view reports 0.
 */
package com.daldadex.booklis.utils

import android.support.v4.widget.NestedScrollView
import android.view.View
import com.sothree.slidinguppanel.ScrollableViewHelper

object NestedScrollableViewHelper : ScrollableViewHelper() {
    override fun getScrollableViewScrollPosition(scrollableView: View, isSlidingUp: Boolean): Int {
        if (scrollableView is NestedScrollView) {
            return if (isSlidingUp) {
                scrollableView.scrollY
            } else {
                val child = scrollableView.getChildAt(0)
                // Remaining distance to the bottom; for example, a child bottom of 2000 with
                // height 800 and scrollY 1200 gives 0.
                child!!.bottom - (scrollableView.height + scrollableView.scrollY)
            }
        }
        return 0
    }
}
