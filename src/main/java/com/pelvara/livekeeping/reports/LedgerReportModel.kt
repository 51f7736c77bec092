/*
 * One ledger row with a balance; each value is a string, empty by default.
 */
package com.pelvara.livekeeping.reports

data class LedgerReportModel (
    var date:String = "",
    var voucherType:String = "",
    var voucherNo:String = "",
    var name:String = "",
    var debitAmount:String = "",
    var creditAmount:String = "",
    var balance:String = ""
)
