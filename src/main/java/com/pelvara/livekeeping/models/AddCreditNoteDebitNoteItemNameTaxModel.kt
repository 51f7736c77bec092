/*
 * A mutable holder for a named entry with GST rate, amount and parent group, where ledgerOrTax
 * marks it as ledger or tax; every field has a default, so it can be built empty.
 */
package com.pelvara.livekeeping.models

data class AddCreditNoteDebitNoteItemNameTaxModel(
    var name:String = "",
    var gstRate:String = "",
    var amount:Double = 0.0,
    var access:String = "",
    var parent:String = "",
    var parentGroup:String = "",
    var isSelected:Boolean = false,
    var guid:String = "",
    var ledgerOrTax:Boolean = false // True = Ledger and False = Tax
) {
    /**
     * Replaces the generated text and quotes string fields, so an empty value shows as ''.
     */
    override fun toString(): String {
        return "AddCreditNoteDebitNoteItemNameTaxModel(name='$name', gstRate='$gstRate', amount=$amount, access='$access', parent='$parent', parentGroup='$parentGroup', isSelected=$isSelected, guid='$guid', ledgerOrTax=$ledgerOrTax)"
    }
}
