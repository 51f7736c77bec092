/*
 * Holds one outstanding bill with a checked flag and amounts as strings; as a plain class,
 * instances compare by reference.
 */
package com.pelvara.livekeeping.models

class ReceiptPaymentAddOutstandingModel(var voucherNumber:String="",
                                        var billClAmount:String="",
                                        var isChecked:Boolean=false,
                                        var amount:String="",
                                        var voucherType: String="") {

    /**
     * Omits amount and voucherType.
     */
    override fun toString(): String {
        return "ReceiptPaymentAddOutstandingModel(voucherNumber='$voucherNumber', billClAmount='$billClAmount', isChecked=$isChecked)"
    }



}
