/*
 * Holds one selectable entry: an id and name, eleven boolean flags, a ledger list, selected
 * ledgers, a total and two more booleans. Android can pass it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must stay in lock-step: both handle the fields in the
 * same fixed order, with booleans stored as single bytes. Adding or reordering a field therefore
 * needs the same change in both. The three convenience constructors fill progressively more
 * fields, and anything they skip keeps its declared default.
 */
package com.pelvara.livekeeping.models

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equals, hashCode, toString and copy consider only itemId and itemName, so
 * copy() returns an object whose other fields are back at their declared defaults.
 */
data class SelectItemModel(
    var itemId: String?,
    var itemName: String?
) : Parcelable {
    /**
     * All eleven flags default to true, so an item built with only id and name has every flag on.
     */
    var isSales = true
    var isPurchase = true
    var isCash = true
    var isBank = true
    var isReceipt = true
    var isPayment = true
    var isOSReceivable = true
    var isOSPayable = true
    var isTrialBalance = true
    var isProfitAndLoss = true
    var isBalanceSheet = true
    /**
     * The constructors that take ledgers store the caller's list itself, not a copy.
     */
    var ledgers: List<String> = ArrayList()
    var selectedLedgers: String? = ""
    /**
     * The total is kept as text, starting at "0".
     */
    var total: String? = "0"
    /**
     * Only the Parcel constructor sets isChecked and isAddition; every other constructor leaves
     * them false until assigned afterwards.
     */
    var isChecked = false
    var isAddition = false

    /**
     * Reads itemId and itemName through the primary constructor, then the rest in the order
     * writeToParcel wrote them. A byte counts as true when it is non-zero, so written bytes 1 and
     * 0 come back as true and false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
        isSales = parcel.readByte() != 0.toByte()
        isPurchase = parcel.readByte() != 0.toByte()
        isCash = parcel.readByte() != 0.toByte()
        isBank = parcel.readByte() != 0.toByte()
        isReceipt = parcel.readByte() != 0.toByte()
        isPayment = parcel.readByte() != 0.toByte()
        isOSReceivable = parcel.readByte() != 0.toByte()
        isOSPayable = parcel.readByte() != 0.toByte()
        isTrialBalance = parcel.readByte() != 0.toByte()
        isProfitAndLoss = parcel.readByte() != 0.toByte()
        isBalanceSheet = parcel.readByte() != 0.toByte()
        // The !! throws if the parcel holds a null list; writeToParcel always writes one, because
        // ledgers is non-null.
        ledgers = parcel.createStringArrayList()!!
        selectedLedgers = parcel.readString()
        total = parcel.readString()
        isChecked = parcel.readByte() != 0.toByte()
        isAddition = parcel.readByte() != 0.toByte()
    }

    /**
     * Sets everything except selectedLedgers, isChecked and isAddition, which stay "" and false.
     */
    constructor(
        itemId: String?,
        itemName: String?,
        isSales: Boolean,
        isPurchase: Boolean,
        isCash: Boolean,
        isBank: Boolean,
        isReceipt: Boolean,
        isPayment: Boolean,
        isOSReceivable: Boolean,
        isOSPayable: Boolean,
        isTrialBalance: Boolean,
        isProfitAndLoss: Boolean,
        isBalanceSheet: Boolean,
        ledgers: List<String>,
        total: String?
    ) : this(itemId, itemName) {
        this.itemId = itemId
        this.itemName = itemName
        this.isSales = isSales
        this.isPurchase = isPurchase
        this.isCash = isCash
        this.isBank = isBank
        this.isReceipt = isReceipt
        this.isPayment = isPayment
        this.isOSReceivable = isOSReceivable
        this.isOSPayable = isOSPayable
        this.isTrialBalance = isTrialBalance
        this.isProfitAndLoss = isProfitAndLoss
        this.isBalanceSheet = isBalanceSheet
        this.ledgers = ledgers
        this.total = total
    }

    /**
     * Same as the previous constructor, but also sets selectedLedgers.
     */
    constructor(
        itemId: String?,
        itemName: String?,
        isSales: Boolean,
        isPurchase: Boolean,
        isCash: Boolean,
        isBank: Boolean,
        isReceipt: Boolean,
        isPayment: Boolean,
        isOSReceivable: Boolean,
        isOSPayable: Boolean,
        isTrialBalance: Boolean,
        isProfitAndLoss: Boolean,
        isBalanceSheet: Boolean,
        ledgers: List<String>,
        total: String?,
        selectedLedgers: String?
    ) : this(itemId, itemName) {
        this.itemId = itemId
        this.itemName = itemName
        this.isSales = isSales
        this.isPurchase = isPurchase
        this.isCash = isCash
        this.isBank = isBank
        this.isReceipt = isReceipt
        this.isPayment = isPayment
        this.isOSReceivable = isOSReceivable
        this.isOSPayable = isOSPayable
        this.isTrialBalance = isTrialBalance
        this.isProfitAndLoss = isProfitAndLoss
        this.isBalanceSheet = isBalanceSheet
        this.ledgers = ledgers
        this.total = total
        this.selectedLedgers = selectedLedgers
    }

    /**
     * Sets the id, the name and the flags only; ledgers stays an empty list and total stays "0".
     */
    constructor(
        itemId: String?,
        itemName: String?,
        isSales: Boolean,
        isPurchase: Boolean,
        isCash: Boolean,
        isBank: Boolean,
        isReceipt: Boolean,
        isPayment: Boolean,
        isOSReceivable: Boolean,
        isOSPayable: Boolean,
        isTrialBalance: Boolean,
        isProfitAndLoss: Boolean,
        isBalanceSheet: Boolean
    ) : this(itemId, itemName) {
        this.itemId = itemId
        this.itemName = itemName
        this.isSales = isSales
        this.isPurchase = isPurchase
        this.isCash = isCash
        this.isBank = isBank
        this.isReceipt = isReceipt
        this.isPayment = isPayment
        this.isOSReceivable = isOSReceivable
        this.isOSPayable = isOSPayable
        this.isTrialBalance = isTrialBalance
        this.isProfitAndLoss = isProfitAndLoss
        this.isBalanceSheet = isBalanceSheet
    }

    /**
     * Must write exactly the fields the Parcel constructor reads, in the same order. Booleans go
     * out as 1 or 0, and flags is not used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(itemId)
        parcel.writeString(itemName)
        parcel.writeByte(if (isSales) 1 else 0)
        parcel.writeByte(if (isPurchase) 1 else 0)
        parcel.writeByte(if (isCash) 1 else 0)
        parcel.writeByte(if (isBank) 1 else 0)
        parcel.writeByte(if (isReceipt) 1 else 0)
        parcel.writeByte(if (isPayment) 1 else 0)
        parcel.writeByte(if (isOSReceivable) 1 else 0)
        parcel.writeByte(if (isOSPayable) 1 else 0)
        parcel.writeByte(if (isTrialBalance) 1 else 0)
        parcel.writeByte(if (isProfitAndLoss) 1 else 0)
        parcel.writeByte(if (isBalanceSheet) 1 else 0)
        parcel.writeStringList(ledgers)
        parcel.writeString(selectedLedgers)
        parcel.writeString(total)
        parcel.writeByte(if (isChecked) 1 else 0)
        parcel.writeByte(if (isAddition) 1 else 0)
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android's Parcelable
     * mechanism looks up.
     */
    companion object CREATOR : Parcelable.Creator<SelectItemModel> {
        override fun createFromParcel(parcel: Parcel): SelectItemModel {
            return SelectItemModel(parcel)
        }

        /**
         * Returns an array of nulls of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<SelectItemModel?> {
            return arrayOfNulls(size)
        }
    }
}
