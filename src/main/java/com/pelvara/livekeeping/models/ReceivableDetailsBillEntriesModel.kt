/*
 * One bill entry for a receivable voucher; only voucherNumber, default "0", counts toward equals,
 * hashCode and copy.
 */
package com.pelvara.livekeeping.models

data class ReceivableDetailsBillEntriesModel(var voucherNumber:String="0"){
    var guid:String=""
    var voucherDate:String=""
    var parentType:String=""
    var amount:String=""
    var loading:Int=0

    /**
     * Sets all fields but loading, which stays zero.
     */
    constructor(voucherNumber: String="0", guid:String, voucherDate:String, parentType: String, amount: String) : this(voucherNumber){
        this.guid=guid
        this.voucherDate=voucherDate
        this.parentType=parentType
        this.amount=amount
    }
}
