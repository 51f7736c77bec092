/*
 * Holds a report row whose id, name, quantity and amount are strings, plus an integer loading
 * field.
 */
package com.pelvara.livekeeping.models

class TopReportModel(var reportId: String = "0") {
    var loading: Int = 0

    /**
     * When an object is built with only the id, these lateinit fields are unset, and reading one
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var reportName: String
    internal lateinit var reportQty: String
    internal lateinit var amount: String

    constructor(
        reportId: String,
        reportName: String,
        reportQty: String,
        amount: String
    ) : this(reportId) {
        this.reportId = reportId
        this.reportName = reportName
        this.reportQty = reportQty
        this.amount = amount
    }
}
