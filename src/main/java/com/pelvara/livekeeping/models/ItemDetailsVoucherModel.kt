/*
 * Holds one voucher row for an item, with every value kept as a string; the six-argument
 * constructor fills all fields, while the one-argument form leaves them unset.
 */
package com.pelvara.livekeeping.models

data class ItemDetailsVoucherModel(
    var id : String = "0"
){
    var loading = 0
    /**
     * Reading any lateinit field before it is assigned throws; only id is in the primary
     * constructor, so equals, hashCode, copy and toString see id alone.
     */
    lateinit var guid : String
    lateinit var voucherNumber : String
    lateinit var sold : String
    lateinit var rate : String
    lateinit var totalQty : String

    constructor(
        id : String = "0",
        guid : String,
        voucherNumber : String,
        sold : String,
        rate : String,
        totalQty : String
    ) : this(id) {
        this.guid = guid
        this.voucherNumber = voucherNumber
        this.sold = sold
        this.rate = rate
        this.totalQty = totalQty
    }
}
