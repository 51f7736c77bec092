/*
 * Holds one sales voucher row, with quantity and amount kept as strings rather than numbers.
 */
package com.pelvara.livekeeping.reports

data class SalesVoucherModel(
    var voucherNumber: String = "",
    var voucherType: String = "",
    var partyName: String = "",
    var date: String = "",
    var quantity: String = "",
    var amount: String = ""
)
