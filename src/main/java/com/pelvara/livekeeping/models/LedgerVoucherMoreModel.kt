/*
 * Data class of six text fields, each defaulting to empty, so every argument is optional.
 */
package com.pelvara.livekeeping.models

data class LedgerVoucherMoreModel(
    var name:String = "",
    var ledgerGroup:String = "",
    var ledgerGroupParent:String = "",
    var debitCredit:String = "",
    var amount:String = "",
    var guid : String = ""
)
