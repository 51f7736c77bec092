package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.interfaces.OnItemClickListener

/**
 * Methods of this class will be called when an item is triggered in the recycler view.
 */
class ProfitAndLossSecondActivityItemClickListener : OnItemClickListener {
    /**
     * For click trigger.
     * @param position current position of the item in the list.
     */
    override fun onItemClick(position: Int) {

    }
}
