package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.CreditNoteDebitNoteAddItemModel

/**
 * Tap callback for an added item, with the tapped model.
 */
interface OnAddCreditNoteDebitNoteItemClickListener {
    fun onItemClick(model: CreditNoteDebitNoteAddItemModel)
}
