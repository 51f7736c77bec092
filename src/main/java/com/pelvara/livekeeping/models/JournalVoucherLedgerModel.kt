/*
 * Holds a ledger's name, type and value as mutable strings.
 */
package com.pelvara.livekeeping.models

data class JournalVoucherLedgerModel(var name: String, var type: String, var value: String)
