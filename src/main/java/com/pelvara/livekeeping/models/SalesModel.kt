/*
 * Holds a sales row whose data-class equality, hashCode and copy rest on id alone.
 */
package com.pelvara.livekeeping.models

data class SalesModel (
    var id:                       String = "0",
) {
    var loading: Int              = 0
    /**
     * Body fields like this one keep their defaults after copy(), which rebuilds through the
     * primary constructor.
     */
    var guid:		              String = ""
    var name:			          String = ""
    var amount:			          String = ""
    var qty:			          String = ""
    var date:                     String = ""

    /**
     * Runs the primary constructor with id, then fills the body fields.
     */
    constructor(id: String = "0", guid: String, name: String, amount: String, qty: String, date: String) : this(id) {
        this.guid = guid
        this.name = name
        this.amount = amount
        this.qty = qty
        this.date = date
    }
}
