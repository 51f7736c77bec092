/*
 * Selectable currency entry; every field has a default, and data-class equality covers all four,
 * including isChecked.
 */
package com.pelvara.livekeeping.models

data class CurrencyModel (
    var id : String = "",
    var name : String = "",
    var currency : String = "",
    var isChecked : Boolean = false,
    )
