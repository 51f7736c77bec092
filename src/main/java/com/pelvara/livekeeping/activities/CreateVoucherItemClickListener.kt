/*
 * Handles the edit and delete taps on voucher item rows in a CreateVoucherActivity. Edit opens
 * AddVoucherItemActivity, passing the row position as itemId along with the activity's
 * isGujaratGSTNumber flag. Delete asks for confirmation before it changes the shared list.
 */
package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateVoucherItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.utils.Utility

class CreateVoucherItemClickListener(var activity: CreateVoucherActivity):OnCreateVoucherItemClickListener {
    override fun onUpdateClick(position: Int) {
        Utility.callActivity(activity,AddVoucherItemActivity::class.java,
            "itemId",position,"gstNumber",activity.isGujaratGSTNumber)
    }
    override fun onDeleteClick(posi: Int) {
        val strMessage = activity.resources.getString(R.string.str_are_you_sure_you_want_to_delete)
        ToastHelper.displayDialogOkCancel(activity,strMessage,object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Removes the row at posi, the position captured when the delete was tapped, and
                // ignores the dialog's own position argument. The adapter is then redrawn and
                // loadTotalAmount runs so the screen matches the shorter shared list.
                ApplicationLoader.getInstance().getVoucherAddItemModels().removeAt(posi)
                activity.voucherAddItemAdapter.notifyDataSetChanged()
                activity.loadTotalAmount()
            }
        })
    }


}
