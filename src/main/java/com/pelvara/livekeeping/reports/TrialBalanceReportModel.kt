/*
 * Holds one trial balance line, with its debit and credit amounts as strings.
 */
package com.pelvara.livekeeping.reports

data class TrialBalanceReportModel(
    var name: String = "",
    var debitAmount: String = "",
    var creditAmount: String = ""
)
