/*
 * Summary row for an item; generated equality and copy use only id, so rows with the same id are
 * equal.
 */
package com.pelvara.livekeeping.models

data class ItemDetailsSummaryModel (
    var id: String = "0"
) {
    lateinit internal var name: String
    lateinit internal var total: String
    lateinit internal var last: String
    var image: Int = 0

    constructor(
        id: String,
        name: String,
        total: String,
        last: String,
        image:Int
    ):this(id){
        this.name = name
        this.total = total
        this.last = last
        this.image = image
    }
}
