/*
 * Title and value string pair; both default to empty, so it can be built with no arguments.
 */
package com.pelvara.livekeeping.models

data class PartyDetailsModel(
    var title: String="",
    var value: String=""
)
