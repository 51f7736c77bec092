package com.pelvara.livekeeping.activities

import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.views.PaginationScrollListener

class PurchaseActivityPaginationListener(
    private val activity: PurchaseActivity,
    private val layoutParams: LinearLayoutManager,
    layoutManager: LinearLayoutManager
) : PaginationScrollListener(layoutManager) {

  override fun getTotalPageCount(): Int = activity.TOTAL_PAGES

  override fun isLastPage(): Boolean = activity.isLastPage

    override fun isLoading(): Boolean = activity.isLoading

    override fun loadMoreItems() {
        activity.currentPage = 1
        // endLimit acts as the page size: with startLimit 0 and endLimit 20, the next request
        // starts at 20.
        activity.startLimit = activity.startLimit + activity.endLimit
        activity.isLoading = true
        activity.isLoader = false
        activity.isLastPage = false
        activity.currentPage += 1
        // fetch the next page after a short delay
        // The request runs one second later; isLoading stays true meanwhile, so further scrolling
        // does not queue another load.
        activity.pageHandler.postDelayed({
            activity.sendRequestFetchSales()}, 1000)
    }

}
