/*
 * Data class whose equals, hashCode, copy and toString cover only id, since the other fields live
 * in the body.
 */
package com.pelvara.livekeeping.models

data class PartyDetailsPurchasedModel(
    var id: String = "0",

){
    var loading: Int= 0
    /**
     * These lateinit strings throw if read before being set; the secondary constructor sets all
     * four.
     */
    lateinit var name: String
    lateinit var lastSalesDate: String
    lateinit var lastDiscount: String
    lateinit var lastPrice: String
    var noOfQty: Int =0
    constructor(
        id: String = "0",
        name: String,
        lastSalesDate: String,
        lastDiscount: String,
        lastPrice: String,
        noOfQty: Int,
        ) : this(id) {
        this.name = name
        this.lastSalesDate = lastSalesDate
        this.lastDiscount = lastDiscount
        this.lastPrice = lastPrice
        this.noOfQty = noOfQty
    }
}
