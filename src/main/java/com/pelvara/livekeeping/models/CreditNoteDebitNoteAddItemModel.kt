/*
 * Holds one line item of a credit or debit note, with quantity, rate, discount, amount and VAT
 * rate all kept as Strings, plus a list of tax entries that starts empty when the caller passes
 * none.
 */
package com.pelvara.livekeeping.models

class CreditNoteDebitNoteAddItemModel(
    var itemName: String,
    var quantity: String,
    var rate: String,
    var discount: String,
    var amount: String,
    var parent: String,
    var category: String,
    var baseUnits: String,
    var rateOfVAT: String,
    var hsnCode: String,
    var godownsName: String,
    var addCreditNoteDebitNoteItemNameTaxModels: ArrayList<AddCreditNoteDebitNoteItemNameTaxModel> = ArrayList(),
    var itemGuid: String,
    var description: String
) {
    override fun toString(): String {
        // Lists every field for debugging; the tax list is printed through ArrayList's own
        // toString, so each tax entry appears through its own toString.
        return "CreditNoteDebitNoteAddItemModel(itemName='$itemName', quantity='$quantity', rate='$rate', discount='$discount', amount='$amount', parent='$parent', category='$category', baseUnits='$baseUnits', rateOfVAT='$rateOfVAT', hsnCode='$hsnCode', godownsName='$godownsName', addCreditNoteDebitNoteItemNameTaxModels=$addCreditNoteDebitNoteItemNameTaxModels, itemGuid='$itemGuid', description='$description')"
    }
}
