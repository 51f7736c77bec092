/*
 * Plain mutable row holder; it is not a data class, so instances compare by identity.
 */
package com.pelvara.livekeeping.models

class InactiveItemsModel (
    var voucherId : String = "0",
    var itemName: String = "",
    var qty : String = "",
    var amount : String = "",
    var voucherDate : String = ""
){
    var loading : Int = 0
}
