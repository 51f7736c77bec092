/*
 * Holds one sales voucher line item as text, with every field defaulting to an empty string.
 */
package com.pelvara.livekeeping.reports

data class SalesVoucherDetailsModel(

        var srNo : String = "",
        var descriptionGoods : String = "",
        var hsn : String = "",
        var quantity : String ="",
        var rate : String = "",
        var disc : String = "",
        var amount : String = ""
)
