/*
 * Holds one party's sold-item row as strings; the generated equals, hashCode and copy cover only
 * id.
 */
package com.pelvara.livekeeping.models

data class PartyDetailsSoldModel(var id:String = "0") {

    /**
     * Lateinit: reading before assignment throws, so set it or use the full constructor.
     */
    lateinit var name:String
    lateinit var lastSalesDate:String
    lateinit var lastPrice:String
    lateinit var noOfQty:String
    lateinit var lastDiscount:String
    var loading: Int = 0


    constructor(id: String = "0", name:String, lastSalesDate:String, lastPrice:String, noOfQty:String, lastDiscount:String): this(id) {
        this.name = name
        this.lastSalesDate = lastSalesDate
        this.lastPrice = lastPrice
        this.noOfQty = noOfQty
        this.lastDiscount = lastDiscount
    }
}
