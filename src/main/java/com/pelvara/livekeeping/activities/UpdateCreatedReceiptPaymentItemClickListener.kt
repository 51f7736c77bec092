/*
 * Item click handler that ignores every position it receives, so clicks do nothing.
 */
package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.interfaces.OnItemClickListener

class UpdateCreatedReceiptPaymentItemClickListener : OnItemClickListener {

    override fun onItemClick(position: Int) {
        // Do nothing
    }

}
