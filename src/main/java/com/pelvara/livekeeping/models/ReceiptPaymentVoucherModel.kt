/*
 * Voucher summary whose equality and copy use only id; the other fields are body properties.
 */
package com.pelvara.livekeeping.models

data class ReceiptPaymentVoucherModel(var id:String="0"){
    var guid:String=""
    var voucherNumber:String=""
    var loading:Int=0
    var sold:String=""
    var total:String=""

    /**
     * Leaves loading at zero.
     */
    constructor(id:String="0", guid:String, voucherNumber: String, sold:String, total: String) : this(id){
        this.guid=guid
        this.voucherNumber=voucherNumber
        this.sold=sold
        this.total=total
    }
}
