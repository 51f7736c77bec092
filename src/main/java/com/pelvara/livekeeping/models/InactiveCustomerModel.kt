/*
 * Data class for an inactive customer row; every field has a default and counts toward equality.
 */
package com.pelvara.livekeeping.models

data class InactiveCustomerModel (
    var voucherId : String = "0",
    var voucherName : String = "",
    var voucherDate : String = "",
    var loading : Int = 0,
    var masterReservedName : String = "",
    var ledger_guid : String = "",
)
