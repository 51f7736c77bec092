package com.pelvara.livekeeping.activities

import android.os.Handler
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.views.PaginationScrollListener

class CreatedVoucherScrollListener(
    val activity: CreatedVoucherActivity,
    private val layoutParams: LinearLayoutManager,
    layoutManager: LinearLayoutManager
) : PaginationScrollListener(layoutManager) {
    override fun getTotalPageCount(): Int = activity.TOTAL_PAGES

    override fun isLastPage(): Boolean = activity.isLastPage

    override fun isLoading(): Boolean = activity.isLoading

    /**
     * Advances startLimit by one page and always leaves currentPage at 2, so later pages never
     * read totalCounts again.
     */
    override fun loadMoreItems() {

        activity.currentPage = 1
        activity.startLimit = activity.startLimit + activity.endLimit
        activity.isLoading = true
        activity.isLoader = false
        activity.isLastPage = false
        activity.currentPage += 1

        // Handler() uses the calling thread's looper, so refresh runs on that thread after a 1000
        // ms delay, unless a reload started in the meantime.
        val generation = activity.loadGeneration
        Handler().postDelayed({ if (generation == activity.loadGeneration) LoadMoreRunnable(this).run() }, 1000)
    }
}
