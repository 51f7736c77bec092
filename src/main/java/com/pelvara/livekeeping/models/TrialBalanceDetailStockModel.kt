/*
 * Holds one stock line, with item name, quantity, rate and value as strings, keyed by userId.
 */
package com.pelvara.livekeeping.models

/**
 * As a data class, equality and hashCode use only userId, so rows with the same id but different
 * stock fields compare equal.
 */
data class TrialBalanceDetailStockModel(var userId: String = "0") {
    var loading: Int = 0

    internal var stockItemName: String = ""
    internal var quntity: String = ""
    internal var rate: String = ""
    internal var value: String = ""

    constructor(
        userId: String,
        stockItemName: String,
        quntity: String,
        rate: String,
        value: String
    ) : this(userId) {
        this.userId = userId
        this.stockItemName = stockItemName
        this.quntity = quntity
        this.rate = rate
        this.value = value
    }
}
