/*
 * Room entity for one payable voucher, keyed by guid and voucherNumber together, so one voucher
 * number can repeat under different guids; dates, days and amount are stored as strings.
 */
package com.pelvara.livekeeping.models

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index

@Keep
@Entity(
    tableName = "PayableDetailsModel",
    primaryKeys = ["guid","voucherNumber"]
)
data class PayableDetailsModel (
    var voucherNumber: String = "0"
){
    @Ignore
    var loading: Int = 0

    var guid: String = ""
    var voucherDate: String = ""
    var dueDate: String = ""
    var noOfDays: String = ""
    var totalAmount: String = ""

    @Ignore
    var entries: ArrayList<PayableDetailsBillEntriesModel> = ArrayList()

    /**
     * Room skips this constructor, so it builds rows with the one-argument constructor and then
     * sets the fields.
     */
    @Ignore
    constructor(voucherNumber: String = "0", guid: String,voucherDate: String,dueDate: String,noOfDays: String,totalAmount: String) : this(voucherNumber) {
        this.guid = guid
        this.voucherDate = voucherDate
        this.dueDate = dueDate
        this.noOfDays = noOfDays
        this.totalAmount = totalAmount
    }
}
