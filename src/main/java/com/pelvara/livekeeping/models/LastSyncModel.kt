/*
 * Pairs a name with a sync date; as a data class, equality and copy consider only id.
 */
package com.pelvara.livekeeping.models

data class LastSyncModel(
    var id: String = "0",
) {
    lateinit var name: String
    lateinit var date: String

    constructor(
        id: String = "0",
        name: String,
        date: String,
    ) : this(id) {
        this.name = name
        this.date = date
    }
}
