/*
 * Holds a ledger's id, name, parent, parent group and guid, each defaulting to empty.
 */
package com.pelvara.livekeeping.models

data class LedgerVoucherModel(
    var id : String = "",
    var ledgerName : String = "",
    var parent : String = "",
    var parentGroup : String = "",
    var guid : String = ""
)
