/*
 * Holds one voucher row for a party as strings; data-class equality, hashCode and toString cover
 * only id.
 */
package com.pelvara.livekeeping.models

data class PartyDetailsVoucherModel(var id:String = "0") {

    lateinit var guid:String
    lateinit var voucherNumber:String
    lateinit var sold:String
    lateinit var rate:String
    lateinit var totalQty:String
    lateinit var voucherType:String
    var loading: Int = 0


    /**
     * Only path that fills the lateinit fields; an id-only instance throws when guid is read.
     */
    constructor(id: String = "0", guid:String, voucherNumber:String, sold:String, rate:String, totalQty:String, voucherType:String): this(id) {
        this.guid = guid
        this.voucherNumber = voucherNumber
        this.sold = sold
        this.rate = rate
        this.totalQty = totalQty
        this.voucherType = voucherType
    }
}
