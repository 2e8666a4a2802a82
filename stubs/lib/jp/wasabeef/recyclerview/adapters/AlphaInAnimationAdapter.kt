/*
 * Stand-in for AlphaInAnimationAdapter of jp.wasabeef:recyclerview-animators 2.x (the support
 * library form; only the AndroidX 4.x line is served). It wraps another support RecyclerView
 * adapter, hands every call and every data observer to it (so the wrapped adapter's notify* calls
 * reach the RecyclerView), and fades each item view in from alpha 0 to 1 the first time its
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

    init {
        super.setHasStableIds(wrapped.hasStableIds())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        wrapped.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        wrapped.onBindViewHolder(holder, position)
        fadeIn(holder.itemView, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        wrapped.onBindViewHolder(holder, position, payloads)
        fadeIn(holder.itemView, position)
    }

    override fun getItemCount(): Int = wrapped.itemCount

    override fun getItemViewType(position: Int): Int = wrapped.getItemViewType(position)

    override fun getItemId(position: Int): Long = wrapped.getItemId(position)

    override fun setHasStableIds(hasStableIds: Boolean) {
        wrapped.setHasStableIds(hasStableIds)
        super.setHasStableIds(hasStableIds)
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.registerAdapterDataObserver(observer)
        wrapped.registerAdapterDataObserver(observer)
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        super.unregisterAdapterDataObserver(observer)
        wrapped.unregisterAdapterDataObserver(observer)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) = wrapped.onAttachedToRecyclerView(recyclerView)

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) = wrapped.onDetachedFromRecyclerView(recyclerView)

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) = wrapped.onViewAttachedToWindow(holder)

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) = wrapped.onViewDetachedFromWindow(holder)

    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean = wrapped.onFailedToRecycleView(holder)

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
