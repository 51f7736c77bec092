/*
 * Mutable record repeating LedgerCreditNoteDebitNoteMoreModel's six string fields, all empty by
 * default.
 */
package com.pelvara.livekeeping.models

data class LedgerOrderMoreModel(

        var name: String = "",
        var ledgerGroup: String = "",
        var ledgerGroupParent: String = "",
        var debitCredit: String = "",
        var amount: String = "",
        var guid: String = "",
        )
