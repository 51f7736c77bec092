/*
 * Room entity keyed by name, with credit and balance stored as strings; @Ignore keeps loading out
 * of the table.
 */
package com.pelvara.livekeeping.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "PayableModel")
data class PayableModel(
    @PrimaryKey
    var name: String = "0",


    var credit: String = "0",

    var creditRs: String = "0",

    var balance: String = "0"
    ){


    @Ignore
    var loading: Int = 0

}
