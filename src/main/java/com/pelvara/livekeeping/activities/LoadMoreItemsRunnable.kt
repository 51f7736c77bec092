/*
 * Requests the next page through the activity's sendRequestExpense.
 */
package com.pelvara.livekeeping.activities

internal class LoadMoreItemsRunnable ( private val listener: ItemsScrollListener) : Runnable {

    override fun run() {
        listener.activity.sendRequestExpense()
    }
}
