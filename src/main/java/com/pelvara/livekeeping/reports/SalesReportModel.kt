/*
 * One sales row; each field is a string, empty by default.
 */
package com.pelvara.livekeeping.reports

data class SalesReportModel(
    var name: String = "",
    var amount: String = "",
    var date: String = "",
    var voucherNumber: String = "",
    var voucherType: String = ""
)
