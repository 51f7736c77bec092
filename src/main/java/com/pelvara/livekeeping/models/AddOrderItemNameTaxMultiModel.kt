/*
 * Mutable record of name, parent, parent group and guid; every field defaults to an empty string,
 * so a no-argument instance works.
 */
package com.pelvara.livekeeping.models

data class AddOrderItemNameTaxMultiModel(
    var name: String = "",
    var parent:String = "",
    var parentGroup:String = "",
    var guid:String = ""
) {
    override fun toString(): String {
        return "AddOrderItemNameTaxMultiModel(name='$name', parent='$parent', parentGroup='$parentGroup', guid='$guid')"
    }
}
