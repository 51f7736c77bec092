/*
 * Data class whose primary constructor takes only itemId, so equals, hashCode and copy consider
 * itemId alone; the other fields live in the body and are filled by the secondary constructors.
 */
package com.pelvara.livekeeping.models

data class MasterItemsModel(
    var itemId:String = "0",

) {
    /**
     * Starts at zero and is set by neither constructor.
     */
    var loading : Int = 0
    var itemName: String = ""
    var amount: String = ""
    var avgPerRate: String = ""
    var qty: String = ""
    var hsnCode: String = ""

    constructor(
        itemId: String,
        itemName: String,
        amount: String,
        qty: String,
        avgPerRate: String,
        hsnCode: String

    ) : this(itemId){
        this.itemName = itemName
        this.amount = amount
        this.qty = qty
        this.avgPerRate = avgPerRate
        this.hsnCode = hsnCode
    }

    constructor(
        itemId: String,
        itemName: String,

    ) : this(itemId){
        this.itemName = itemName
    }

}
