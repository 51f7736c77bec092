/*
 * Holds a ledger's opening and closing balances as strings; loading sits outside the constructor,
 * so equals, copy and toString ignore it.
 */
package com.pelvara.livekeeping.models

data class LedgerReportsModel(
    var id: String = "0",
    var name : String = "",
    var openingBalance : String = "",
    var closingBalance : String = "") {

        var loading : Int = 0
}
