/*
 * A profit-and-loss line whose arrayModels holds nested child lines.
 */
package com.pelvara.livekeeping.models

data class ProfitAndLossModel(
    var name: String = "",

    var amount: String = "",

    var boldTag: Int = 0,

    var arrayModels: ArrayList<ProfitAndLossModel> = ArrayList(),
)
