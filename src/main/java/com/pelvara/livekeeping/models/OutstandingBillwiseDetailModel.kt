/*
 * Mutable holder for one outstanding voucher entry, kept mostly as strings, which can be built
 * either filled in or empty.
 */
package com.pelvara.livekeeping.models

class OutstandingBillwiseDetailModel {
    var voucherId: String = "0"
    var voucherNumber: String = ""
    var voucherType: String = ""
    var loading: Int = 0
    var guid: String = ""
    var amount: String = ""
    var vdate: String = ""

    constructor(
        voucherId: String,
        voucherNumber: String,
        voucherType: String,
        loading: Int,
        guid: String,
        amount: String,
        vdate: String
    ) {
        this.voucherId = voucherId
        this.voucherNumber = voucherNumber
        this.voucherType = voucherType
        this.loading = loading
        this.guid = guid
        this.amount = amount
        this.vdate = vdate
    }



    /**
     * The empty constructor keeps the field defaults: voucherId "0", loading 0 and every other
     * field an empty string.
     */
    constructor()
}
