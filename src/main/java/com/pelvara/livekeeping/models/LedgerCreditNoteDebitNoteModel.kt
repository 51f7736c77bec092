/*
 * Describes a ledger and its parent groups, with every field defaulting to empty.
 */
package com.pelvara.livekeeping.models

data class LedgerCreditNoteDebitNoteModel(
    var id: String = "",
    var ledgerName: String = "",
    var parent: String = "",
    var parentGroup: String = "",
    var guid: String = ""
)
