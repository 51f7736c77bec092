/*
 * Runs the activity's next-page request once the delayed load-more fires.
 */
package com.pelvara.livekeeping.activities

internal class LoadMoreRunnable(private val scrollListener: CreatedVoucherScrollListener) : Runnable {

    override fun run() {
        scrollListener.activity.refresh()
    }
}
