/*
 * Mutable record of name, parent, parent group and guid; no field has a default, so callers must
 * pass all four strings.
 */
package com.pelvara.livekeeping.models

data class AddVoucherItemNameTaxMultiModel(
    var name: String,
    var parent:String,
    var parentGroup:String,
    var guid:String
) {
    override fun toString(): String {
        return "AddVoucherItemNameTaxMultiModel(name='$name', parent='$parent', parentGroup='$parentGroup', guid='$guid')"
    }
}
