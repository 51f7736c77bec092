/*
 * Data class for one voucher line; only id has a default, empty.
 */
package com.pelvara.livekeeping.models

data class PartyDetailVoucherPartyModel(
    var id: String = "",
    var itemName: String,
    var amount: String,
    var rate: String,
    var qty: String
)
