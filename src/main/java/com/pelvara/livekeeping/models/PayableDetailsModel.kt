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
/**
 * Stored with guid and voucherNumber as a composite key, so one voucher number may repeat under
 * different guids.
 */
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

    /**
     * Not a column; bill entries are stored in their own table.
     */
    @Ignore
    var entries: ArrayList<PayableDetailsBillEntriesModel> = ArrayList()

    /**
     * Ignored by Room, which builds rows through the single-argument constructor and sets the
     * other columns as properties.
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

@Keep
@Entity(
    tableName = "PayableDetailsBillEntriesModel",
    primaryKeys = ["guid","voucherNumber","ledgerItem"],
    indices = [Index(value = ["voucherNumber"], unique = true), Index(value = ["ledgerItem"], unique = true), Index(value = ["guid"], unique = true)],
    foreignKeys = [
        ForeignKey(entity = PayableDetailsModel::class, childColumns = ["voucherNumber"], parentColumns = ["voucherNumber"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = PayableDetailsModel::class, childColumns = ["guid"], parentColumns = ["guid"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = PayableDetailsModel::class, childColumns = ["ledgerItem"], parentColumns = ["ledgerItem"], onDelete = ForeignKey.CASCADE) ]
)
/**
 * Keyed by guid, voucherNumber and ledgerItem together.
 */
data class PayableDetailsBillEntriesModel(var ledgerItem: String = "0") {
    var guid: String = ""
    var voucherNumber: String = ""
    var amount: String = ""
    var dueOn: String = ""
    var dueDays: String = ""
    var ledgerName: String = ""
}
