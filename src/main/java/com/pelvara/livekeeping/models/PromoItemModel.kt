/*
 * A promo code with its description, type, user and year values and discount, all strings.
 */
package com.pelvara.livekeeping.models

data class PromoItemModel (
    var promoCode : String = "",
    var description : String = "",
    var type : String = "",
    var userValue : String = "",
    var yearValue : String = "",
    var discount : String = ""
    )
