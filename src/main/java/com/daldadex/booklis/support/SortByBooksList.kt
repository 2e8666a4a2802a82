/*
 * Builds the book-list sort dialog and turns the saved choice into request terms. The selected
 * sort is stored as an index in the "FilterBooks" preferences under "sort_state". getSortText
 * looks up the label "field, direction" at that index. getSortType and getSortMode split the label
 * and map each part to a request token such as "title" or "DESC". This class only reads that
 * index; the callback passed to showDialog handles the user's choice.
 */
package com.daldadex.booklis.support

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.R

class SortByBooksList(private val context: Context) {

    private val sort_variables = listOf(
        context.getString(R.string.sort_by_title) + ", " + context.getString(R.string.sort_asc),
        context.getString(R.string.sort_by_title) + ", " + context.getString(R.string.sort_desc),
        context.getString(R.string.sort_by_created_at) + ", " + context.getString(R.string.sort_asc),
        context.getString(R.string.sort_by_created_at) + ", " + context.getString(R.string.sort_desc),
        context.getString(R.string.sort_by_updated_at) + ", " + context.getString(R.string.sort_asc),
        context.getString(R.string.sort_by_updated_at) + ", " + context.getString(R.string.sort_desc)
    )

    /**
     * Both label parts use this map. An unmatched part makes the getter return null.
     */
    private val sort_to_req = mapOf<String?, String?>(
        context.getString(R.string.sort_by_title) to "title",
        context.getString(R.string.sort_asc) to "ASC",
        context.getString(R.string.sort_desc) to "DESC",
        context.getString(R.string.sort_by_created_at) to "created_at",
        context.getString(R.string.sort_by_updated_at) to "updated_at"
    )

    private lateinit var dialog: MaterialDialog
    private val sPref = context.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE)

    fun showDialog(callback: MaterialDialog.ListCallbackSingleChoice) {
        // The default of 3 picks the fourth label, created-at descending. The stored index must
        // stay within 0..5, or the list lookups here and in getSortText fail.
        val checked = sPref.getInt("sort_state", 3)
        dialog = MaterialDialog.Builder(context)
            .title(R.string.sort_title)
            .items(sort_variables)
            .itemsCallbackSingleChoice(-1, callback)
            .positiveText(R.string.positive_choise_text)
            .build()
        // The dialog is built with no selection (-1). The saved index is applied afterwards, so it
        // is shown as checked when the dialog opens.
        dialog.setSelectedIndex(checked)
        dialog.show()
    }

    fun getSortText(): String {
        val checked = sPref.getInt("sort_state", 3)
        return sort_variables[checked]
    }

    fun getSortType(): String? {
        val txt = getSortText()
        // For index 3, the label splits into the created-at label and the descending label, so
        // this returns "created_at" and getSortMode returns "DESC".
        return sort_to_req[txt.split(", ")[0]]
    }

    fun getSortMode(): String?  {
        val txt = getSortText()
        // If a localized label itself contains ", ", the split gives more than two parts, and the
        // mode comes back as an empty string rather than a token.
        return if (txt.split(", ").size == 2) {
            sort_to_req[txt.split(", ")[1]]
        } else ""
    }

}
