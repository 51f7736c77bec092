/*
 * Holds a party summary row; data-class equality uses only id, so name, last, total and image are
 * ignored.
 */
package com.pelvara.livekeeping.models

data class PartyDetailsSummaryModel(var id:String = "0") {

    lateinit var name:String
    lateinit var last:String
    lateinit var total:String
    var image: Int = 0

    constructor(id: String = "0", name:String, last:String, total:String, image: Int): this(id) {
        this.name = name
        this.last = last
        this.total = total
        this.image = image
    }
}
