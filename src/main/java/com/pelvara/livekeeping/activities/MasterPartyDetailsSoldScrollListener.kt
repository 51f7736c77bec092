/*
 * Pages the sold list of MasterPartyDetailsActivity. Paging flags and limits are fields on the
 * activity; this listener reads and changes them, then asks the activity for the next sold rows.
 */
package com.pelvara.livekeeping.activities

import android.os.Handler
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.views.PaginationScrollListener

class MasterPartyDetailsSoldScrollListener(
        private val activity: MasterPartyDetailsActivity,
        private val linearLayoutManagerSold: LinearLayoutManager,
        layoutManager: LinearLayoutManager
) : PaginationScrollListener(layoutManager) {

    override fun isLastPage(): Boolean {
        return activity.isLastPage
    }

    override fun isLoading(): Boolean {
        return activity.isLoading
    }

    override fun loadMoreItems() {
        activity.currentPage = 1
        // Moves the offset forward by one page, e.g. startLimit 20 with endLimit 20 becomes 40;
        // isLoading turns true at once, so isLoading() reports a load during the wait.
        activity.startLimit += activity.endLimit
        activity.isLoading = true
        activity.isLoader = false
        activity.isLastPage = false

        activity.currentPage += 1

        // callSold runs 1000 ms later on the thread whose Looper this Handler took.
        Handler().postDelayed({ activity.callSold() }, 1000)
    }

    override fun getTotalPageCount(): Int {
        return activity.TOTAL_PAGES
    }
}
