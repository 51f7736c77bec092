/*
 * Receivable voucher with due date, day count, total and its bill entries; equality uses only
 * voucherNumber.
 */
package com.pelvara.livekeeping.models

import java.util.ArrayList

data class ReceivableDetailsModel(var voucherNumber:String="0"){
    var guid:String=""
    var voucherDate:String=""
    var dueDate:String=""
    var noOfDays:String=""
    var totalAmount:String=""
    /**
     * Starts empty in each instance; copy() does not carry it over.
     */
    var entries:ArrayList<ReceivableDetailsBillEntriesModel> = arrayListOf()
    var loading:Int=0

    /**
     * Leaves entries empty and loading at zero.
     */
    constructor(voucherNumber: String="0", guid: String, voucherDate: String, dueDate: String, noOfDays: String, totalAmount: String) : this(voucherNumber){
        this.guid=guid
        this.voucherDate=voucherDate
        this.dueDate=dueDate
        this.noOfDays=noOfDays
        this.totalAmount=totalAmount
    }

}
