/*
 * Holds one payable bill entry keyed by voucherNumber, which alone drives data-class equality.
 */
package com.pelvara.livekeeping.models

data class PayableDetailsBillEntriesModel(var voucherNumber:String = "0") {

    var loading: Int = 0
    /**
     * Empty-string defaults keep an id-only instance readable, unlike lateinit fields.
     */
    var guid:String = ""
    var voucherDate:String = ""
    var parentType:String = ""
    var amount:String = ""



    constructor(voucherNumber: String = "0", guid:String, voucherDate:String, parentType:String, amount:String): this(voucherNumber) {
        this.guid = guid
        this.voucherDate = voucherDate
        this.parentType = parentType
        this.amount = amount
    }
}
