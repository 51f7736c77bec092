/*
 * Connects PaginationScrollListener to the activity's paging state. The page total and the
 * last-page and loading flags are read live from the activity. loadMoreItems advances the offset
 * and schedules the next request one second later.
 */
package com.pelvara.livekeeping.activities

import android.os.Handler

import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.views.PaginationScrollListener

class ItemsScrollListener(
    internal var activity: InactiveItemsActivity,
    private val layoutParams: LinearLayoutManager,
    layoutManager: LinearLayoutManager
) : PaginationScrollListener(layoutManager) {

    override fun getTotalPageCount(): Int {
        return activity.TOTAL_PAGES
    }

    override fun isLastPage(): Boolean {
        return activity.isLastPage
    }

    override fun isLoading(): Boolean {
        return activity.isLoading
    }

    override fun loadMoreItems() {
        // currentPage is reset and then incremented, so after any load-more it is always 2.
        activity.currentPage = InactiveItemsActivity.PAGE_START

        activity.startLimit += activity.endLimit
        activity.isLoading = true
        activity.isLoader = false
        activity.isLastPage = false
        activity.currentPage += 1

        // request the next page after a short delay, unless the list was reset meanwhile
        val generation = activity.loadGeneration
        // The generation captured now must still match after the delay. A reset in between bumps
        // loadGeneration, and the stale request is skipped.
        Handler().postDelayed({ if (generation == activity.loadGeneration) LoadMoreItemsRunnable(this).run() }, 1000)
    }
}
