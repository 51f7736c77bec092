/*
 * Holds one selectable ledger group with its checked state; loading counts in equality.
 */
package com.pelvara.livekeeping.models

data class SelectCompanyLedgerGroupPermissionModel (
    var itemId:                    String = "",
    var itemName:                  String = "",
    var isChecked:                 Boolean = false,
    var loading: Int               = 0
)
