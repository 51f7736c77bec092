/*
 * Holds one customer row for an item; only id is in the primary constructor, so the generated
 * equals, hashCode, toString and copy see id alone.
 */
package com.pelvara.livekeeping.models

data class ItemDetailsCustomersModel (
    var id : String = "0"
) {
    /**
     * These stay unset after the one-argument constructor or copy(), and reading one then throws
     * UninitializedPropertyAccessException.
     */
    lateinit internal var itemName : String
    lateinit internal var totalAmount : String
    lateinit internal var lastSold: String
    lateinit internal var totalQuantity: String
    lateinit internal var lastRate: String
    var loading : Int = 0

    constructor(
        id: String,
        itemName : String,
        totalAmount : String,
        lastSold: String,
        totalQuantity: String,
        lastRate: String
        ):this(id){
        this.id = id
        this.itemName = itemName
        this.totalAmount = totalAmount
        this.lastSold = lastSold
        this.totalQuantity = totalQuantity
        this.lastRate = lastRate
    }
}
