/*
 * Mutable record of five string fields, all empty by default.
 */
package com.pelvara.livekeeping.models

data class LedgerOrderModel(
    var id: String = "",
    var ledgerName: String = "",
    var parent: String = "",
    var parentGroup: String = "",
    var guid: String = "",
    )
