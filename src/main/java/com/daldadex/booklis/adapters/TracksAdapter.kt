/*
 * Shows a list of Track objects in a RecyclerView, one chapter card per track. The holder looks up
 * its three text views once when the row is created. Binding then only copies the number, the name
 * and the duration (formatted by SecondsToTime.secsToTime) of the track at that position.
 */
package com.daldadex.booklis.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.daldadex.booklis.R
import com.daldadex.booklis.objects.books.Track
import com.daldadex.booklis.utils.SecondsToTime

class TracksAdapter(private val tracks: ArrayList<Track>) :
        RecyclerView.Adapter<TracksAdapter.TrackViewHolder>() {

    /**
     * attachToRoot is false because the RecyclerView adds the row to itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.chapter_card_view, parent, false)

        return TrackViewHolder(view)
    }

    /**
     * position indexes the list directly, from zero to getItemCount minus one.
     */
    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val track = tracks[position]

        holder.trackNum.text = track.number.toString()
        holder.trackTitle.text = track.name
        holder.trackDuration.text = SecondsToTime.secsToTime(track.duration)
    }

    override fun getItemCount() = tracks.size

    inner class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var trackNum: TextView = itemView.findViewById(R.id.chapter_list_num)
        var trackTitle: TextView = itemView.findViewById(R.id.chapter_list_title)
        var trackDuration: TextView = itemView.findViewById(R.id.chapter_list_duration)
    }
}
