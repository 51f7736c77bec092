/*
 * Holds a named amount and quantity, both kept as strings.
 */
package com.pelvara.livekeeping.models

data class CashDetailModel(var name: String = "", var amount: String = "", var qty: String = "") {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    var loading = 0
}
