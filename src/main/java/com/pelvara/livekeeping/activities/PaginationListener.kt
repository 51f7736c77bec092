package com.pelvara.livekeeping.activities

import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.views.PaginationScrollListener

/**
 * Paging listener for lists whose owner keeps no page total: the owner supplies only isLastPage,
 * isLoading and loadMoreItems.
 */
abstract class PaginationListener(
    private val layoutParams: LinearLayoutManager,
    layoutManager: LinearLayoutManager
) : PaginationScrollListener(layoutManager) {

    override fun getTotalPageCount(): Int = 0
}
