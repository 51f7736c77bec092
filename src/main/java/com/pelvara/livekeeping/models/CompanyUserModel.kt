/*
 * Holds one company's id and name, a Boolean per voucher or report area, and a ledgers string, all
 * mutable with defaults.
 */
package com.pelvara.livekeeping.models

data class CompanyUserModel(
    var companyId:String="0",
    var companyName:String="",
    var isSales:Boolean=false,
    var isPurchase:Boolean=false,
    var isCash:Boolean=false,
    var isBank:Boolean=false,
    var isReceipt:Boolean=false,
    var isPayment:Boolean=false,
    var isOSReceivable:Boolean=false,
    var isOSPayable:Boolean=false,
    var isTrialBalance:Boolean=false,
    var isProfitAndLoss:Boolean=false,
    var isBalanceSheet:Boolean=false,
    var ledgers:String="",
)
