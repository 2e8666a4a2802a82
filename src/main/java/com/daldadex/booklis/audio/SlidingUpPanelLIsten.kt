/*
 * Swaps between the compact player bar and the full player when a drag of the sliding panel
 * settles. A drag ending collapsed shows the app bar and the bar. One ending expanded hides both
 * and shows the full player.
 */
package com.daldadex.booklis.audio

import android.support.design.widget.AppBarLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.daldadex.booklis.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class SlidingUpPanelLIsten(private val topBar: AppBarLayout)
    : SlidingUpPanelLayout.PanelSlideListener {

    private var slideoffset: Float = 1F

    override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState,
                                     newState: SlidingUpPanelLayout.PanelState) {

        val toolbarLayout: RelativeLayout = panel.findViewById(R.id.playerToolbar)
        val bigLayout: LinearLayout = panel.findViewById(R.id.playerBig)

        // Only transitions out of DRAGGING are handled, so a state set from code without a drag
        // leaves visibility as it is; states are compared by enum name.
        if (previousState.name == "DRAGGING" && newState.name  == "COLLAPSED" ) {
            topBar.visibility = View.VISIBLE
            bigLayout.visibility = View.GONE
            toolbarLayout.visibility = View.VISIBLE
        }
        if (previousState.name == "DRAGGING" && newState.name  == "EXPANDED" ) {
            topBar.visibility = View.GONE
            toolbarLayout.visibility = View.GONE
            bigLayout.visibility = View.VISIBLE
        }

    }

    /**
     * The latest offset is stored but not read elsewhere in this class.
     */
    override fun onPanelSlide(panel: View?, slideOffset: Float) {
        slideoffset = slideOffset
    }
}
