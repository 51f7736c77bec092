package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.CreditNoteDebitNoteAddItemModel

/**
 * Tap callback for an added item. The model is nullable, so implementers must check for null.
 */
interface OnAddCreditNoteDebitNoteItemClickListener {
    fun onItemClick(model: CreditNoteDebitNoteAddItemModel?)
}
