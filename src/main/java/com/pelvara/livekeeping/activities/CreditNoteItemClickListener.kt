/*
 * Handles edit and delete taps on the item rows of CreateCreditNoteDebitNoteActivity. Edit opens
 * AddCreditNoteDebitNoteItemActivity with the row index as itemId and the activity's Gujarat GST
 * flag. Delete asks for confirmation first, then removes the row from the app-wide list held by
 * ApplicationLoader, refreshes the adapter and recomputes the total.
 */
package com.pelvara.livekeeping.activities

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnCreateCreditNoteDebitNoteItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.utils.Utility

class CreditNoteItemClickListener(private val activity: CreateCreditNoteDebitNoteActivity) :
    OnCreateCreditNoteDebitNoteItemClickListener {
    override fun onUpdateClick(position: Int) {
        Utility.callActivity(
            activity,
            AddCreditNoteDebitNoteItemActivity::class.java,
            "itemId",
            position,
            "gstNumber",
            activity.isGujaratGSTNumber
        )
    }

    /**
     * posi is captured by the dialog callback, which ignores its own position argument, so the row
     * is removed only after the user confirms.
     */
    override fun onDeleteClick(posi: Int) {
        ToastHelper.displayDialogOkCancel(
            activity,
            activity.resources.getString(R.string.str_are_you_sure_you_want_to_delete),
            object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    ApplicationLoader.getInstance().creditNoteDebitNoteAddItemModels
                        .removeAt(posi)
                    // The adapter refresh and the new total follow the removal, so both reflect
                    // the shortened list.
                    activity.creditNoteDebitNoteAddItemAdapter.notifyDataSetChanged()
                    activity.loadTotalAmount()
                }
            })
    }
}
