/*
 * Holds one company's entry in a selection list together with the access granted on it: report
 * flags, read and write flags per transaction kind, maker/checker/admin roles, and ledger and
 * stock-group restrictions. It has no behaviour of its own; callers read and set its mutable
 * properties directly.
 */
package com.pelvara.livekeeping.models

/**
 * Every Boolean except isChecked defaults to true, so a no-argument instance is unselected but
 * grants every listed access. Each instance gets its own new empty lists, but copy() is shallow,
 * so copies share those lists. Because all properties are var, changing one also changes equals
 * and hashCode, which breaks lookups while the instance sits in a hash-based set or map.
 */
data class SelectCompanyModel(
    var companyId : String = "",
    var companyName : String = "",
    var isChecked : Boolean = false,
    var isTrialBalance : Boolean = true,
    var isBalanceSheet : Boolean = true,
    var isProfitLoss : Boolean = true,
    var isWriteSales : Boolean = true,
    var isWritePurchase : Boolean = true,
    var isWriteReceipt : Boolean = true,
    var isWritePayment : Boolean = true,
    var isWriteSalesOrder : Boolean = true,
    var isWritePurchaseOrder : Boolean = true,
    var isWriteCreditNote : Boolean = true,
    var isWriteDebitNote : Boolean = true,
    var isWriteJournal : Boolean = true,
    var isWriteContra : Boolean = true,
    var isReadSales : Boolean = true,
    var isReadSalesOrder : Boolean = true,
    var isReadPurchase : Boolean = true,
    var isReadPurchaseOrder : Boolean = true,
    var isReadCash : Boolean = true,
    var isReadBank : Boolean = true,
    var isReadReceipt : Boolean = true,
    var isReadContra : Boolean = true,
    var isReadJournal : Boolean = true,
    var isReadDebitNote : Boolean = true,
    var isReadCreditNote : Boolean = true,
    var isReadPayment : Boolean = true,
    var isReadOutstandingReceivables : Boolean = true,
    var isReadOutstandingPayables : Boolean = true,
    var isChecker : Boolean = true,
    var isMaker : Boolean = true,
    var isAdmin : Boolean = true,
    var ledgers : List<String> = ArrayList(),
    var selectedLedgers : String? = "",
    var permissionId : String = "",
    var userId : String = "",
    var isAllGroupsOrLedgers : Boolean = true,
    var isAllStockGroupsOrItems : Boolean = true,
    var groupsOrLedgersModels : ArrayList<SelectCompanyLedgerGroupPermissionModel> = ArrayList(),
    var stockGroupsModels : ArrayList<SelectCompanyStockGroupPermissionModel> = ArrayList(),
    var mainUserId : String = "",
    var hasAmtAccess : Boolean = true,
    var hasAvgPerchaseRate : Boolean = true
)
