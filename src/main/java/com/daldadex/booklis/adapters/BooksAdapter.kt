/*
 * Fills a RecyclerView with book cards from an array of Book, plus one trailing loader row when a
 * total is given and it differs from the loaded count. getItemCount and getItemViewType decide
 * whether that extra row exists, and onCreateViewHolder inflates either the card or the loader
 * layout for it. onBindViewHolder fills only positions inside the array, so the loader row is
 * never bound. Each card's click passes its Book to clickListener, and a subscriber badge is set
 * from the book's flag and a billing check made once per adapter.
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
import com.daldadex.booklis.objects.books.Book
import com.daldadex.booklis.utils.BillingOps
import com.daldadex.booklis.utils.SecondsToTime

class BooksAdapter(private val context: Context,
                   private val BooksData: Array<Book>,
                   val clickListener: (Book)-> Unit,
                   private val total: Long? = null)
    : RecyclerView.Adapter<BooksAdapter.BookViewHolder>() {

    /**
     * Holds one row's views; a loader holder (loader = true) looks none of them up, so reading its
     * lateinit fields would throw.
     */
    inner class BookViewHolder(itemView: View, private val loader: Boolean = false)
        : RecyclerView.ViewHolder(itemView) {

        lateinit var bookCover : ImageView
        lateinit var bookTitle : TextView
        lateinit var bookDuration : TextView
        lateinit var bookAuthor : TextView
        lateinit var bookReader : TextView
        lateinit var subsIndicator : TextView

        init {
            if (!loader) {
                bookCover = itemView.findViewById(R.id.book_cover)
                bookTitle = itemView.findViewById(R.id.book_title)
                bookDuration = itemView.findViewById(R.id.time_data)
                bookAuthor = itemView.findViewById(R.id.author_data)
                bookReader = itemView.findViewById(R.id.reader_data)
                subsIndicator = itemView.findViewById(R.id.subs_indicator)

            }
        }

        /**
         * Only the click handler is attached here; onBindViewHolder fills the view fields.
         */
        fun bind(book: Book, clickListener: (Book) -> Unit) {
            itemView.setOnClickListener { clickListener(book) }
        }
    }

    /**
     * Evaluated once when the adapter is built, so a later billing change is not seen until a new
     * adapter is created.
     */
    private var is_billing: Boolean = BillingOps(context).check()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.book_card_view, parent, false)
        // The card layout is inflated before the type is checked, so for a loader row it is built
        // and then dropped.
        if (viewType == 2) {
            val loaderView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_loader, parent, false)
            return BookViewHolder(loaderView, true)
        }
        return BookViewHolder(v)
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {

        // The loader row sits at index BooksData.size and fails this check, leaving its holder
        // untouched.
        if (position < BooksData.size) {
            val book = BooksData[position]

            holder.bind(book, clickListener)

            // An IllegalArgumentException from the Glide load is swallowed so the text fields
            // below are still set.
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


            // Non-subscriber books hide the badge, and subscriber books show it only while
            // is_billing is false; in every other case, including a null for_subscribers, the
            // visibility is not set here.
            if (book.for_subscribers == false) {
                holder.subsIndicator.visibility = View.GONE
            }
            if (is_billing == false && book.for_subscribers == true) {
                holder.subsIndicator.visibility = View.VISIBLE
            }


        }

    }

    /**
     * Without a total, or with a total equal to the loaded count, every book is shown and no extra
     * row is added; otherwise one row past the data is reserved for the loader, e.g. total 40 with
     * 20 loaded gives 21 rows.
     */
    override fun getItemCount(): Int = if (total == null || total == BooksData.size.toLong()) BooksData.size else BooksData.size + 1

    // 2 marks the trailing loader row, 0 a regular book card
    override fun getItemViewType(position: Int): Int {
        // Without a total there is no row at data size.
        return when {
            (position == BooksData.size)
                    && (total != null) -> {
                return 2
            }
            else -> {
                return 0
            }
        }
    }
}
