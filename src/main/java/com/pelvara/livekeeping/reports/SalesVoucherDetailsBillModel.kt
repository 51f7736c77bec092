/*
 * Groups the consignor's and consignee's name, GSTIN, state, address and pin code as strings,
 * alongside a list of transporter entries.
 */
package com.pelvara.livekeeping.reports

/**
 * Every field defaults to empty, so a no-argument instance works, and generated equals and copy
 * include the transporter list.
 */
data class SalesVoucherDetailsBillModel(

    var consignorName: String = "",
    var consignorGSTIN: String = "",
    var consignorState: String = "",
    var consignorAddress: String = "",
    var consignorPinCode: String = "",
    var consigneeName: String = "",
    var consigneeGSTIN: String = "",
    var consigneeState: String = "",
    var consigneeAddress: String = "",
    var consigneePinCode: String = "",

    var salesVoucherDetailsTransporterModels : ArrayList<SalesVoucherDetailsTransporterModel> = ArrayList()

)
