/*
 * Fills a RecyclerView with book cards from an array of nullable BookModel entries and marks each
 * card with a download state read from dwnl_sPref. The map is keyed by the book id as a string. A
 * true value shows the downloaded icon, and a false value or a missing key shows the queue icon
 * only when download_enable is 1. Every other case hides the indicator. Clicks pass the row's
 * BookModel, which may be null, to clickListener; a null entry gets its click handler but no other
 * field is set.
 */
package com.daldadex.booklis.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.daldadex.booklis.R
import com.daldadex.booklis.database.helpers.AuthorsDBHelper
import com.daldadex.booklis.database.helpers.ReadersDBHelper
import com.daldadex.booklis.database.models.BookModel
import com.daldadex.booklis.utils.SecondsToTime

class MyBooksAdapter(private val context: Context,
                     private val BooksData: Array<BookModel?>,
                     val clickListener: (BookModel?) -> Unit,
                     private val dwnl_sPref: Map<String, *>
)
    : RecyclerView.Adapter<MyBooksAdapter.MyBookViewHolder>() {


    /**
     * Looks up every card view once at creation; the context argument is kept in cont.
     */
    inner class MyBookViewHolder(itemView: View, context: Context)
        : RecyclerView.ViewHolder(itemView) {

        var bookCover : ImageView
        var bookTitle : TextView
        var bookDuration : TextView
        var bookAuthor : TextView
        var bookReader : TextView
        var downlIndicator : ImageView



        init {
            bookCover = itemView.findViewById(R.id.book_cover)
            bookTitle = itemView.findViewById(R.id.book_title)
            bookDuration = itemView.findViewById(R.id.time_data)
            bookAuthor = itemView.findViewById(R.id.author_data)
            bookReader = itemView.findViewById(R.id.reader_data)
            downlIndicator = itemView.findViewById(R.id.downloadedIndicator)
        }

        val cont: Context = context

        /**
         * The clickListener parameter is not used; the click calls the adapter's own clickListener
         * property.
         */
        fun bind(book: BookModel?, clickListener: (BookModel?) -> Unit) {
            itemView.setOnClickListener { this@MyBooksAdapter.clickListener(book) }
        }

    }

    lateinit var authorsDBHelper: AuthorsDBHelper
    lateinit var readersDBHelper: ReadersDBHelper


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyBookViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.book_card_view, parent, false)
        return MyBookViewHolder(v, parent.context)
    }

    override fun onBindViewHolder(holder: MyBookViewHolder, position: Int) {

        val book = BooksData[position]

        holder.bind(book, clickListener)

        // For a null entry nothing below runs, so the holder keeps the text, cover and indicator
        // it last showed.
        if (book != null) {
            // Example for id 7: "7" mapped to true gives the downloaded icon. "7" mapped to false,
            // or no "7" key, gives the queue icon if download_enable is 1. A non-Boolean value
            // under "7" reaches the else branch, because the key exists.
            if (dwnl_sPref.containsKey(book.id.toString()) && dwnl_sPref.get(book.id.toString()) == true) {
                holder.downlIndicator.setImageDrawable(context.getDrawable(R.drawable.ic_downloaded_indicator))
                holder.downlIndicator.visibility = View.VISIBLE
            }
            else if (dwnl_sPref.containsKey(book.id.toString()) && dwnl_sPref.get(book.id.toString()) == false && book.download_enable == 1) {
                holder.downlIndicator.setImageDrawable(context.getDrawable(R.drawable.ic_download_queue_indicator))
                holder.downlIndicator.visibility = View.VISIBLE
            }
            else if (!dwnl_sPref.containsKey(book.id.toString()) && book.download_enable == 1) {
                holder.downlIndicator.setImageDrawable(context.getDrawable(R.drawable.ic_download_queue_indicator))
                holder.downlIndicator.visibility = View.VISIBLE
            } else {
                holder.downlIndicator.visibility = View.GONE
            }

            // An IllegalArgumentException from the Glide load is swallowed so the title, duration,
            // author and reader are still set.
            try {
                Glide.with(holder.itemView)
                        .load(book.cover)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(holder.bookCover)
            } catch (e: IllegalArgumentException) {

            }

            holder.bookTitle.text = book.title
            holder.bookDuration.text = SecondsToTime.secsToTime(book.duration)
            holder.bookAuthor.text = book.author_name
            holder.bookReader.text = book.reader_name
        }

    }

    /**
     * Null entries still count as rows.
     */
    override fun getItemCount(): Int = BooksData.size

}
