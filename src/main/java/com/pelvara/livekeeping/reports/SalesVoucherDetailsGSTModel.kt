/*
 * Holds name, hsnCode and amount as strings, each defaulting to empty.
 */
package com.pelvara.livekeeping.reports

data class SalesVoucherDetailsGSTModel(

    var name: String = "",
    var hsnCode: String = "",
    var amount: String = ""

)
