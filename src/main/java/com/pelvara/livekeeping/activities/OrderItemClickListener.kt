/*
 * Handles edit and delete taps on the item rows of CreateOrderActivity. Edit opens
 * AddOrderItemActivity with the row index as itemId and the activity's Gujarat GST flag. Delete
 * asks for confirmation, then removes the row from ApplicationLoader's shared order item list,
 * refreshes the adapter and recomputes the total.
 */
package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateOrderItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.utils.Utility

class OrderItemClickListener(private val activity: CreateOrderActivity) :
    OnCreateOrderItemClickListener {
    override fun onUpdateClick(position: Int) {
        Utility.callActivity(
            activity,
            AddOrderItemActivity::class.java,
            "itemId",
            position,
            "gstNumber",
            activity.isGujaratGSTNumber
        )
    }

    /**
     * The callback uses the captured posi and ignores its own position argument; nothing is
     * removed unless the user confirms.
     */
    override fun onDeleteClick(posi: Int) {
        ToastHelper.displayDialogOkCancel(
            activity,
            activity.resources.getString(R.string.str_are_you_sure_you_want_to_delete),
            object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    ApplicationLoader.getInstance().orderAddItemModels
                        .removeAt(posi)
                    // The refresh and total come after the removal so both see the shortened list.
                    activity.orderAddItemAdapter.notifyDataSetChanged()
                    activity.loadTotalAmount()
                }
            })
    }
}
