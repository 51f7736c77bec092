/*
 * Data class for one payment row; every field is a required string.
 */
package com.pelvara.livekeeping.models

data class PartyDetailVoucherPartyPaymentDetailsModel(
    var name: String,
    var amount: String,
    var type: String,
    var date: String,
    var mode: String
)
