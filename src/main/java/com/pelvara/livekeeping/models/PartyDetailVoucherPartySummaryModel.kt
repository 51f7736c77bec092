/*
 * Data class of name, type and value strings, all required, with no defaults.
 */
package com.pelvara.livekeeping.models

data class PartyDetailVoucherPartySummaryModel(
    var name: String,
    var type: String,
    var value: String
)
