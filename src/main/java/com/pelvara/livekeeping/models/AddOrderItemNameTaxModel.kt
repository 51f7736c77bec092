/*
 * Mutable record for a named entry with gstRate, amount, parent grouping, selection flag, guid and
 * ledgerOrTax; every field has a default, so a no-argument instance works.
 */
package com.pelvara.livekeeping.models

data class AddOrderItemNameTaxModel(
    var name: String = "",
    var gstRate: String ="",
    var amount: Double = 0.0,
    var access:String = "",
    var parent:String = "",
    var parentGroup:String = "",
    var isSelected:Boolean = false,
    var guid:String = "",
    var ledgerOrTax:Boolean = false
) {
    /**
     * Unlike the data-class default output, this wraps each String value in single quotes.
     */
    override fun toString(): String {
        return "AddOrderItemNameTaxModel(name='$name', gstRate='$gstRate', amount=$amount, access='$access', parent='$parent', parentGroup='$parentGroup', isSelected=$isSelected, guid='$guid', ledgerOrTax=$ledgerOrTax)"
    }
}
