/*
 * A holder for a name, parent, parent group and guid, all required at construction.
 */
package com.pelvara.livekeeping.models

data class AddCreditNoteDebitNoteItemNameTaxMultiModel(
    var name:String,
    var parent:String,
    var parentGroup:String,
    var guid:String,
) {
    /**
     * Single quotes around each field make blank values visible in the output.
     */
    override fun toString(): String {
        return "AddCreditNoteDebitNoteItemNameTaxMultiModel(name='$name', parent='$parent', parentGroup='$parentGroup', guid='$guid')"
    }
}
