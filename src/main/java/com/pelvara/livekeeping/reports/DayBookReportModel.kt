/*
 * One day book row; each field is a string, empty by default.
 */
package com.pelvara.livekeeping.reports

data class DayBookReportModel (
    var date:String = "",
    var particulars: String = "",
    var voucherType: String = "",
    var voucherNo: String = "",
    var debitAmount: String = "",
    var creditAmount: String = "",
)
