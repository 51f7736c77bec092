/*
 * Name, value and range strings, empty by default, compared by value.
 */
package com.pelvara.livekeeping.models

data class FilterModel(
    var name : String = "",
    var value : String = "",
    var range : String = ""
)
