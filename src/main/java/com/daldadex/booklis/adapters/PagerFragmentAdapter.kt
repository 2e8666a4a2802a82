/*
 * Supplies a two-page pager: position 1 gives ForSubscribersBooksFragment with the subscribers
 * title, and every other position falls back to BooksListFragment and the all-books title. getItem
 * and getPageTitle use the same position mapping, and getCount limits positions to 0 and 1.
 */
package com.daldadex.booklis.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.daldadex.booklis.R
import com.daldadex.booklis.fragments.BooksListFragment
import com.daldadex.booklis.fragments.ForSubscribersBooksFragment

class PagerFragmentAdapter(fm: FragmentManager, private val context: Context) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // A new fragment is created on each call; FragmentStatePagerAdapter decides when to call
        // it.
        var frg: Fragment = BooksListFragment()
        when (position) {
            1 -> frg = ForSubscribersBooksFragment()
        }
        return frg

    }

    override fun getPageTitle(position: Int): CharSequence? {
        var title = context.getString(R.string.all_books_list)
        when (position) {
            1 -> title = context.getString(R.string.for_subs_books_list)
        }
        return title
    }

    override fun getCount(): Int {
        return 2
    }
}
