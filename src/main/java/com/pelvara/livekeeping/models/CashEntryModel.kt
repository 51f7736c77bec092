/*
 * Holds one cash entry, built by either of two constructors that differ only in whether narration
 * is set.
 */
package com.pelvara.livekeeping.models

class CashEntryModel {

    /**
     * Both constructors set every lateinit field here except narration.
     */
    internal lateinit var entryId: String
    internal lateinit var description: String
    internal lateinit var type: String
    internal lateinit var amount: String
    internal lateinit var date: String
    /**
     * Only the six-argument constructor sets this, so reading it on an entry built with five
     * arguments throws UninitializedPropertyAccessException.
     */
    internal lateinit var narration: String
    /**
     * Both constructors start this at false, so it changes only by direct assignment.
     */
    var isAddition: Boolean

    constructor(entryId: String, description: String, type: String, amount: String, date: String) {
        this.isAddition = false
        this.entryId = entryId
        this.description = description
        this.type = type
        this.amount = amount
        this.date = date
    }

    constructor(entryId: String, description: String, type: String, amount: String, date: String, narration: String){
        this.isAddition = false
        this.entryId = entryId
        this.description = description
        this.type = type
        this.amount = amount
        this.date = date
        this.narration = narration
    }
}
