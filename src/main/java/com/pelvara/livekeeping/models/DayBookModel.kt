/*
 * Holds a day book entry whose equals, hashCode and copy use only id, because every other field is
 * declared in the body.
 */
package com.pelvara.livekeeping.models

data class DayBookModel(
    var id: String = "0"
) {

    var loading: Int = 0
    /**
     * These lateinit fields are set only by the secondary constructor, so reading them after
     * DayBookModel(id) throws.
     */
    lateinit var  name: String
    lateinit var guid: String
    lateinit var amount: String
    lateinit var date: String
    lateinit var type: String

    constructor(id: String = "0", guid: String, name: String, amount: String,date: String,type: String) : this(id) {
        this.name = name
        this.guid = guid
        this.amount = amount
        this.date = date
        this.type = type
    }

}
