/*
 * Mutable record of six strings, each empty by default.
 */
package com.pelvara.livekeeping.models

/**
 * Amount is held as unparsed text.
 */
data class LedgerCreditNoteDebitNoteMoreModel(

        var name: String = "",
        var ledgerGroup: String = "",
        var ledgerGroupParent: String = "",
        var debitCredit: String = "",
        var amount: String = "",
        var guid: String = "",
        )
