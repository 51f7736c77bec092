/*
 * Holds one selectable stock group; loading, a constructor property, counts in equality.
 */
package com.pelvara.livekeeping.models

data class SelectCompanyStockGroupPermissionModel (
    var itemId:                    String = "",
    var itemName:                  String = "",
    var isChecked:                 Boolean = false,
    var loading: Int               = 0
)
