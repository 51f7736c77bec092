/*
 * Holds one selectable ledger item and whether it is checked.
 */
package com.pelvara.livekeeping.models

data class SelectCompanyLedgerPermissionModel (
    var itemId:                    String = "",
    var itemName:                  String = "",
    var isChecked:                 Boolean = false
)
