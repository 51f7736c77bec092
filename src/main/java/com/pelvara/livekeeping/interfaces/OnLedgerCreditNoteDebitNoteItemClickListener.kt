package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteModel

/**
 * Tap callback for a ledger credit or debit note, with the tapped model.
 */
interface OnLedgerCreditNoteDebitNoteItemClickListener {
    fun onItemClick(model: LedgerCreditNoteDebitNoteModel)
}
