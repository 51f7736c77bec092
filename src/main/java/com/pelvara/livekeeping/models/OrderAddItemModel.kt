/*
 * Plain class holding one order line as text fields plus a tax list; only the tax list has a
 * default, so every other argument is required.
 */
package com.pelvara.livekeeping.models

class OrderAddItemModel(
    var itemName:String,
    var quantity:String,
    var rate:String,
    var discount:String,
    var amount:String,
    var parent:String,
    var category:String,
    var baseUnits:String,
    var rateOfVAT:String,
    var hsnCode:String,
    var godownsName:String,
    var addOrderItemNameTaxModels:ArrayList<AddOrderItemNameTaxModel> = arrayListOf(),
    var itemGuid:String,
    var description:String
    ) {
    /**
     * Written by hand because a plain class would otherwise print only its name and hash.
     */
    override fun toString(): String {
        return "OrderAddItemModel(itemName='$itemName', quantity='$quantity', rate='$rate', discount='$discount', amount='$amount', parent='$parent', category='$category', baseUnits='$baseUnits', rateOfVAT='$rateOfVAT', hsnCode='$hsnCode', godownsName='$godownsName', addOrderItemNameTaxModels=$addOrderItemNameTaxModels, itemGuid='$itemGuid', description='$description')"
    }
}
