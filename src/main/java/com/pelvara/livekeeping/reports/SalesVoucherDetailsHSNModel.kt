/*
 * Holds one text row of a sales voucher tax breakdown: a name, taxable value, three
 * rate-and-amount tax pairs and a total.
 */
package com.pelvara.livekeeping.reports

data class SalesVoucherDetailsHSNModel(

        var name : String ="",
        var taxableValue : String = "",
        var rateCentralTax : String="",
        var amountCentralTax : String = "",
        var rateStateTax : String ="",
        var amountStateTax : String = "",
        var rateIndiaTax : String ="",
        var amountIndiaTax : String = "",
        var totalTaxAmount : String = ""
)
