/*
 * Holds one line item of a voucher as plain mutable strings, including the quantity, rate,
 * discount and amount figures, plus a list of per-item tax entries that defaults to a new empty
 * list when not passed.
 */
package com.pelvara.livekeeping.models

class VoucherAddItemModel (
    var itemName : String,
    var quantity : String,
    var rate : String,
    var discount : String,
    var amount : String,
    var parent : String ,
    var category : String,
    var baseUnits : String,
    var rateOfVAT : String,
    var hsnCode : String,
    var godownsName : String ,
    var addVoucherItemNameTaxModels : ArrayList<AddVoucherItemNameTaxModel> = ArrayList(),
    var itemGuid : String,
    var description : String
){
    /**
     * Lists every field in declaration order, and the tax list prints through its own toString.
     */
    override fun toString(): String {
        return "VoucherAddItemModel(itemName='$itemName', quantity='$quantity', rate='$rate', discount='$discount', " +
                "amount='$amount', parent='$parent', category='$category', baseUnits='$baseUnits', rateOfVAT='$rateOfVAT', " +
                "hsnCode='$hsnCode', godownsName='$godownsName', addVoucherItemNameTaxModels=$addVoucherItemNameTaxModels, " +
                "itemGuid='$itemGuid', description='$description')"
    }
}
