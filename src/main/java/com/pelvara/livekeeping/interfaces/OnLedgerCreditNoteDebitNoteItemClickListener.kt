package com.pelvara.livekeeping.interfaces

import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteModel

/**
 * Tap callback for a ledger credit or debit note. The model may be null.
 */
interface OnLedgerCreditNoteDebitNoteItemClickListener {
    fun onItemClick(model: LedgerCreditNoteDebitNoteModel?)
}
