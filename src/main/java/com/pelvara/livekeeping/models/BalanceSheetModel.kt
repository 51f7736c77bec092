/*
 * Models one balance sheet row with a name, an amount string and a third name string, and nests
 * child rows of the same type in its own list to form a tree.
 */
package com.pelvara.livekeeping.models

import java.util.ArrayList

data class BalanceSheetModel(
    var name: String = "",
    var amount: String = "",
    var masterReserveName: String = "",
    var arrayModels: ArrayList<BalanceSheetModel> = ArrayList()
)
