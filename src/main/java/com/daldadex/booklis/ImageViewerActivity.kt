/*
 * Shows a book's full-size cover, loaded by Glide from a URL built from the "book_id" extra, with
 * the "book_title" extra as the toolbar title. Tapping the layout toggles the toolbar's
 * visibility, with hideUI recording whether it is currently hidden. The screen starts with the
 * toolbar hidden.
 */
package com.daldadex.booklis

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide

class ImageViewerActivity : AppCompatActivity() {
    private lateinit var basic: LinearLayout
    /**
     * True while the toolbar is hidden; the click handler reads it to choose the opposite state.
     */
    private var hideUI = true
    private lateinit var toolbar: Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        basic = findViewById(R.id.basic)

        val bookId = intent.getLongExtra("book_id", 0)
        // A missing extra reads as 0, so the screen closes when no valid id is passed.
        if (bookId <= 0L) {
            onBackPressed()
            finish()
        }

        val imageLink = "https://audiobooks.example/api/v1/book/" + bookId + "/cover/fullsize"
        val title = intent.getStringExtra("book_title")

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(title)
        invalidateOptionsMenu()

        val mainImage = findViewById<ImageView>(R.id.mBigImage)
        Glide.with(this).load(imageLink).into(mainImage)

        // Each tap flips the toolbar: hidden shows it, visible hides it.
        basic.setOnClickListener {
            Log.d("booklis: image_viewer", hideUI.toString())
            if (hideUI) showSystemUI()
            else if (!hideUI) hideSystemUI()
        }
        // Called after the toolbar is assigned, so it starts hidden.
        hideSystemUI()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        finish()
        return true
    }

    private fun hideSystemUI() {
        toolbar.visibility = View.GONE
        hideUI = true
    }

    private fun showSystemUI() {
        toolbar.visibility = View.VISIBLE
        hideUI = false
    }
}
