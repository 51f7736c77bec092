/*
 * Pairs a ledger id and name with its parent group, each defaulting to empty.
 */
package com.pelvara.livekeeping.models

data class LedgerUnderModel(
    var id : String = "",
    var ledgerName : String = "",
    var parentGroup : String = ""
)
