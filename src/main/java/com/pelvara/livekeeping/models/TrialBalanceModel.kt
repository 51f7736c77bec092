/*
 * Holds one trial balance row: name, debit and credit as strings, plus hasChild and
 * masterReserveName strings.
 */
package com.pelvara.livekeeping.models

class TrialBalanceModel(var reportId: String = "0") {
    var loading: Int = 0

    var name: String = ""
    var debit: String = ""
    var credit: String = ""
    var hasChild: String = ""
    var masterReserveName: String = ""

    /**
     * Delegates to the primary constructor with the default id "0", then overwrites reportId with
     * the given value. This is not a data class, so instances compare by identity.
     */
    constructor(
        reportId: String,
        name: String,
        debit: String,
        credit: String,
        hasChild: String,
        masterReserveName: String
    ) : this() {
        this.reportId = reportId
        this.name = name
        this.debit = debit
        this.credit = credit
        this.hasChild = hasChild
        this.masterReserveName = masterReserveName
    }
}
