/*
 * Holds a sales voucher's transport details as mutable strings that default to empty.
 */
package com.pelvara.livekeeping.reports

/**
 * Distance and date stay strings, so no parsing or unit is applied here.
 */
data class SalesVoucherDetailsTransporterModel(
    var mode: String = "",
    var transporterName: String = "",
    var vehicleNumber: String = "",
    var documentNumber: String = "",
    var distance: String = "",
    var transporterId: String = "",
    var vehicleType: String = "",
    var date: String = ""
)
