/*
 * Stand-in for AlphaInAnimationAdapter of jp.wasabeef:recyclerview-animators 2.x (the support
 * library form; only the AndroidX 4.x line is served). It wraps another support RecyclerView
 * adapter, hands it the calls the app's adapters implement and every data observer (so the wrapped
 * adapter's notify* calls reach the RecyclerView), and fades each item view in from alpha 0 to 1 the first time its
 * position is bound.
 */
package jp.wasabeef.recyclerview.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class AlphaInAnimationAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val wrapped = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    /** Highest position already faded in; rows bound again after scrolling back are not. */
    private var lastAnimatedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        wrapped.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        wrapped.onBindViewHolder(holder, position)
        fadeIn(holder.itemView, position)
    }

    override fun getItemCount(): Int = wrapped.itemCount

    override fun getItemViewType(position: Int): Int = wrapped.getItemViewType(position)

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.registerAdapterDataObserver(observer)
        wrapped.registerAdapterDataObserver(observer)
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        wrapped.unregisterAdapterDataObserver(observer)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // A recycled view may be reused for another row mid-fade: stop the fade, show it fully.
        holder.itemView.animate().cancel()
        holder.itemView.alpha = 1f
        wrapped.onViewRecycled(holder)
    }

    private fun fadeIn(view: View, position: Int) {
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(FADE_MILLIS).start()
        } else {
            view.animate().cancel()
            view.alpha = 1f
        }
    }

    private companion object {
        const val FADE_MILLIS = 300L
    }
}
