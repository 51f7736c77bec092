/*
 * Holds one voucher row whose identity, for equality, rests only on id.
 */
package com.pelvara.livekeeping.models

data class CashDetailsVouchersModel(var id: String = "0") {

    /**
     * Body properties like this one are ignored by equals and hashCode, so two rows with the same
     * id compare equal.
     */
    var name = ""

    var guid = ""
    var amount = ""
    var date = ""
    var balance = ""
    var loading = 0
    var parentType: String = ""



    /**
     * Sets every body property at once and is visible only inside the module.
     */
    internal constructor(id: String = "0", guid: String, name : String, amount: String, date: String, balance: String, parentType : String): this(id) {
        this.guid=guid
        this.name=name
        this.amount=amount
        this.date=date
        this.balance=balance
        this.parentType=parentType
    }
}
