/*
 * Holds a ledger's name, parent, parent group, guid and reserved name, all defaulting to empty
 * strings.
 */
package com.pelvara.livekeeping.models

data class LedgerReceiptPaymentModel(
    var id : String = "",
    var ledgerName : String = "",
    var parent : String = "",
    var parentGroup : String = "",
    var guid : String = "",
    var masterReservedName : String = ""
)
