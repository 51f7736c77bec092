/*
 * Holds the relative endpoint paths the app's API calls use, each a compile-time string naming a
 * server controller and usually an action, grouped by feature area. getUrl is the only code here.
 * It turns any of these paths into a versioned path by reading the API version from the user data
 * held by LoginHelper and joining the two with a slash. The version is read at call time rather
 * than stored in the constants, so the same constant yields a different versioned path if that
 * data changes. None of the paths carries a host, a version or a leading slash, so getUrl supplies
 * the version segment.
 */
package com.pelvara.livekeeping.api

import com.pelvara.livekeeping.helpers.LoginHelper

/**
 * A singleton object, so its constants and getUrl are used as WebLinks.NAME without an instance.
 * The const val values are inlined by the compiler at each use and can appear in annotation
 * arguments.
 */
object WebLinks {

    //General
    const val TROUBLESHOOT = "User/troubleshoot"
    /**
     * This path and DELETE_USER_ALL_TOKEN both sit under the User controller and differ only by
     * the delete prefix in the action.
     */
    const val USER_ALL_TOKEN = "User/userAllToken"
    const val GET_PLACE_API_FOR_STATES = "Places/getPlacesAPIForStates"
    const val GET_PLACES_API_FOR_COUNTRY = "Places/getPlacesAPIForCountry"
    /**
     * Holds only the path of the endpoint; no key value is kept in this object.
     */
    const val GET_RAZOR_PAY_API_KEY = "Razorpay/getRazorPayAPIKey"
    /**
     * This path is the bare controller name with no action segment, while VERIFY_PROMO_CODE adds
     * one. FETCH_PROFILE, MASTER_PARTY_DETAILS, DASHBOARD and several others below are also bare
     * controller names.
     */
    const val GET_PROMO_CODE = "PromoCode"
    const val VERIFY_PROMO_CODE = "PromoCode/verifyPromoCode"
    const val GET_RESELLER_DETAILS = "Login/getResellerDetails"
    const val GET_VERSION_MESSAGES = "AppVersion/getVersionMessages"
    const val GET_PRICE_SETTINGS = "Settings/getPrice"

    //user
    const val LOGIN = "Login"
    /**
     * Like LOGIN, this path is a bare controller name. EMAIL_VERIFICATION nests under the same
     * Registration controller.
     */
    const val REGISTER = "Registration"
    const val EMAIL_VERIFICATION = "Registration/emailVerification"
    const val FORGOT_PASSWORD = "User/forgetPassword"
    const val LOGOUT = "User/logout"
    const val CHANGE_PASSWORD = "User/changePassword"
    const val RESET_PASSWORD = "User/resetPassword"
    const val VERIFY_OTP = "User/verifyOtp"
    /**
     * Token deletion comes in two forms under User: this single-token path and the all-tokens path
     * that follows it.
     */
    const val DELETE_USER_TOKEN = "User/deleteUserToken"
    const val DELETE_USER_ALL_TOKEN = "User/deleteUserAllToken"
    /**
     * The path is the controller name alone, so getUrl returns "v2/User" when apiVersion is "v2".
     */
    const val FETCH_PROFILE = "User"
    const val UPDATE_PROFILE = "User/updateProfileDetails"

    //shopping
    const val CREATE_ORDER_DETAILS = "OrderDetails/createOrder"
    /**
     * The shopping paths all sit under OrderDetails: one creates an order, one reads subscriptions
     * by user and one changes order status.
     */
    const val GET_ORDER_SUBSCRIPTION_BY_USER_ID = "OrderDetails/getOrderSubscriptionByUserId"
    const val UPDATE_ORDER_STATUS = "OrderDetails/updateOrderStatus"

    //User Permission management
    const val GET_ITEM_GROUPS_PERMISSIONS = "UserPermissions/getItemGroup"
    /**
     * There is one update path per permission kind (stock items, stock groups, reports, voucher
     * write and read, ledgers and roles), all under UserPermissions.
     */
    const val UPDATE_STOCK_ITEM_ACCESS_PERMISSION = "UserPermissions/updateStockItemAccessibilityPermissions"
    const val UPDATE_STOCK_GROUP_AND_ITEMS_WISE_PERMISSIONS = "UserPermissions/updateStockGroupAndItemsWisePermissions"
    const val UPDATE_REPORTS_PERMISSIONS = "UserPermissions/updateReportsPermissions"
    const val UPDATE_VOUCHER_WRITE_PERMISSIONS = "UserPermissions/updateVoucherWritePermissions"
    const val UPDATE_VOUCHER_READ_PERMISSIONS = "UserPermissions/updateVoucherReadPermissions"
    const val UPDATE_LEDGER_GROUP_AND_LEDGER_WISE_PERMISSIONS = "UserPermissions/updateLedgerGroupAndLedgerWisePermissions"
    const val UPDATE_USERS_ROLES = "UserPermissions/updateUsersRoles"
    const val UPDATE_USER = "UserPermissions/updatePermissions"
    const val ADD_MY_USER = "UserPermissions/addMyUser"
    const val USER_LIST = "UserPermissions/getMyUsers"
    const val ADD_COMPANY_TO_EXISTING_USER = "UserPermissions/addCompanyToExistingUser"
    /**
     * This path and OWNER_COMPANY_LIST live under the Company controller, even though they are
     * grouped with the UserPermissions paths.
     */
    const val COMPANY_LIST = "Company/getCompanyList"
    const val CHECK_INOUT_USER_LIST = "UserPermissions/getCompanyAllUsers"
    const val GET_USERS_PERMISSION = "UserPermissions/getUsersPermission"
    const val GET_USER_PERMISSION_DETAILS = "UserPermissions/getUserPermissionDetails"
    const val OWNER_COMPANY_LIST = "Company/getOwnerwiseCompanies"
    const val OWNER_LEDGER_LIST = "Ledgers/ledgersOwenerWiseWithoutPagination"
    const val GET_USER_BY_MOBILE = "UserPermissions/getUsersByContact"
    const val  GET_USER_BY_EMAIL = "UserPermissions/getUsersByEmail"

    const val DELETE_COMPANY_USER_PERMISSIONS = "UserPermissions/deleteCompany"

    /**
     * This path holds the same value as GET_LEDGER_GROUPS further down, so both constants resolve
     * to one endpoint. Editing one does not change the other.
     */
    const val LEDGER_REPORTS  = "Ledgers/ledgerGroups"
    /**
     * These permission-side lookups of ledger groups and ledgers are under UserPermissions,
     * separate from the Ledgers controller paths used for reports.
     */
    const val GET_LEDGER_GROUPS_PERMISSIONS = "UserPermissions/getLedgerGroups"
    const val GET_LEDGER_PERMISSIONS = "UserPermissions/getLedgers"
    const val DELETE_USER = "UserPermissions/deleteUser"

    //backEntries
    const val GET_LEDGER_DETAILS = "Ledgers/getLedgerDetails"
    /**
     * In this group, writes go to BackEntries as add and update pairs, while reads come from the
     * Ledgers, Vouchers, Items, Godowns, Configuration and Currencies controllers.
     */
    const val GET_LEDGER_GROUPS_BY_MASTERS = "Ledgers/ledgerGroupsByMasters"
    const val ADD_LEDGER_DETAILS = "BackEntries/addLedgerDetails"
    const val UPDATE_LEDGER_DETAILS = "BackEntries/updateLedgerDetails"
    const val ADD_SALES_VOUCHER_DETAILS = "BackEntries/addSalesVoucherDetails"
    const val UPDATE_SALES_VOUCHER_DETAILS = "BackEntries/updateSalesVoucherDetails"
    const val ADD_SALES_ORDER_VOUCHER_DETAILS =  "BackEntries/addSalesOrderVoucherDetails"
    const val UPDATE_SALES_ORDER_VOUCHER_DETAILS =  "BackEntries/updateSalesOrderVoucherDetails"
    /**
     * The purchase order pair is split in this group: its update path is here and
     * ADD_PURCHASE_ORDER_VOUCHER_DETAILS comes further down.
     */
    const val UPDATE_PURCHASE_ORDER_VOUCHER_DETAILS =  "BackEntries/updatePurchaseOrderVoucherDetails"
    const val ADD_PURCHASE_VOUCHER_DETAILS = "BackEntries/addPurchaseVoucherDetails"
    const val UPDATE_PURCHASE_VOUCHER_DETAILS = "BackEntries/updatePurchaseVoucherDetails"
    const val ADD_RECEIPT_VOUCHER_DETAILS = "BackEntries/addReceiptVoucherDetails"
    const val UPDATE_RECEIPT_VOUCHER_DETAILS = "BackEntries/updateReceiptVoucherDetails"
    const val ADD_PAYMENT_VOUCHER_DETAILS = "BackEntries/addPaymentVoucherDetails"
    const val UPDATE_PAYMENT_VOUCHER_DETAILS = "BackEntries/updatePaymentVoucherDetails"
    const val ADD_JOURNAL_VOUCHER_DETAILS = "BackEntries/addJournalVoucherDetails"
    const val UPDATE_JOURNAL_VOUCHER_DETAILS = "BackEntries/updateJournalVoucherDetails"
    const val ADD_CONTRA_VOUCHER_DETAILS = "BackEntries/addContraVoucherDetails"
    const val UPDATE_CONTRA_VOUCHER_DETAILS = "BackEntries/updateContraVoucherDetails"
    const val ADD_DEBIT_NOTE_VOUCHER_DETAILS = "BackEntries/addDebitNoteVoucherDetails"
    const val UPDATE_DEBIT_NOTE_VOUCHER_DETAILS = "BackEntries/updateDebitNoteVoucherDetails"
    const val ADD_CREDIT_NOTE_VOUCHER_DETAILS = "BackEntries/addCreditNoteVoucherDetails"
    const val UPDATE_CREDIT_NOTE_VOUCHER_DETAILS = "BackEntries/updateCreditNoteVoucherDetails"
    const val ADD_PURCHASE_ORDER_VOUCHER_DETAILS =  "BackEntries/addPurchaseOrderVoucherDetails"
    const val GET_ALL_LEDGER_GROUPS =  "Ledgers/allLedgerGroups"
    const val GET_VOUCHER_TYPES =  "Vouchers/getVoucherTypes"
    const val GET_GODOWNS_WITHOUT_PAGINATION =  "Godowns/getGodownsWithoutPagination"
    /**
     * The FromSync paths read items, vouchers and ledgers through separate sync-named actions,
     * next to the non-sync actions in later groups.
     */
    const val GET_ITEM_LIST_WITH_FROM_SYNC = "Items/getItemListWithPaginationFromSync"
    const val GET_ITEM_DETAILS_FROM_SYNC = "Items/getItemDetailsFromSync"
    const val GET_UNITS = "Items/getUnits"
    const val DELETE_ITEM_DETAILS_FROM_SYNC = "Items/removeItemDetailsFromSync"
    const val GET_INVOICE_CONFIGURATIONS = "Configuration/getInvoiceConfigurations"
    const val UPDATE_INVOICE_CONFIGURATIONS = "Configuration/updateInvoiceConfigurations"
    const val GET_VOUCHERS_FROM_SYNC = "Vouchers/getVouchersFromSync"
    const val CHECK_VOUCHER_DETAILS_FROM_SYNC = "Vouchers/checkVoucherDetailsFromSync"
    const val GET_VOUCHER_DETAILS_FROM_SYNC = "Vouchers/getVoucherDetailsFromSync"
    const val GET_VOUCHER_FULL_DETAILS_FROM_SYNC = "Vouchers/getVoucherFullDetailsFromSync"
    /**
     * Despite the delete name, this path points at a cancel action; the item and ledger delete
     * paths from sync point at remove actions.
     */
    const val DELETE_VOUCHER_DETAILS_FROM_SYNC = "Vouchers/cancelVoucherDetailsFromSync"
    const val GET_LEDGER_DETAILS_FROM_SYNC = "Ledgers/getLedgerDetailsFromSync"
    const val DELETE_LEDGER_DETAILS_FROM_SYNC = "Ledgers/removeLedgerDetailsFromSync"
    const val ADD_STOCK_ITEM_DETAILS = "BackEntries/addStockItemdetails"
    const val UPDATE_STOCK_ITEM_DETAILS = "BackEntries/updateStockItemdetails"
    /**
     * Invoice configuration has three paths: a read, an update, and this separate action for its
     * images.
     */
    const val UPDATE_IMAGES_FOR_INVOICE_CONFIGURATIONS = "Configuration/updateImagesForInvoiceConfigurations"
    const val GET_OUTSTANDING_CONFIGURATIONS = "Configuration/getOutstandingsConfigurations"
    const val UPDATE_OUTSTANDING_CONFIGURATIONS = "Configuration/updateOutstandingsConfigurations"
    const val GET_PDF_TEMPLATES_CONFIGURATIONS = "Configuration/getPdfTemplateConfigurations"
    const val UPDATE_PDF_TEMPLATES_CONFIGURATIONS = "Configuration/updatePdfTemplateConfigurations"
    const val GET_ALL_PDF_TEMPLATES = "Configuration/getAllPdfTemplates"
    const val GET_CURRENCIES = "Currencies/getCurrencies"
    const val UPDATE_CURRENCY_DETAILS = "Currencies/updateCurrencyDetails"
    const val GET_LAST_SYNC_VOUCHER = "Vouchers/getLastSyncVoucher"
    const val UPDATE_GOOGLE_ASSISTANT = "Configuration/updateGoogleAssistantDetails"
    const val GET_VOUCHER_RETURN_REASONS =  "Vouchers/getVoucherReturnReasons"

    //reports
    const val GET_TRIAL_BALANCE_REPORTS = "Reports/getTrialBalanceReports"
    /**
     * Trial balance data comes from two controllers: Reports serves the report, and Dashboard
     * serves this details path and GET_TRAIL_BALANCE_VOUCHER_DETAILS.
     */
    const val GET_TRAIL_BALANCE_DETAILS = "Dashboard/getTrialBalanceDetails"
    const val GET_LEDGER_REPORTS = "Reports/getLedgerReports"
    const val GET_STOCK_SUMMERY =  "Reports/getStockSummary"
    const val GET_PROFIT_AND_LOSS_REPORTS =  "Reports/getProfitAndLossReports"
    const val GET_DAY_BOOK_REPORTS =  "Reports/getDayBookReports"
    const val GET_BALANCE_SHEET_REPORTS =  "Reports/getBalancesheetReports"
    const val GET_EXPANSES_REPORTS =  "Reports/getExpansesReports"
    /**
     * Each PDF path here matches a data endpoint in this or another group, one PDF path per report
     * or voucher view, all under the PDFs controller.
     */
    const val GET_PDF_FOR_VOUCHERS_CASH_AND_BANK_WISE =  "PDFs/getPDFForVouchersCashAndBankWise"
    const val GET_PDF_FOR_VOUCHERS_FOR_EXPANCES =  "PDFs/getPDFVouchersForExpances"
    const val GET_PDF_FOR_VOUCHERS_BY_LEDGER_NAME_AND_GROUP =  "PDFs/getPDFForVouchersByLedgerNameAndGroup"
    const val GET_PDF_FOR_VOUCHERS =  "PDFs/getPDFForVouchers"
    const val GET_PDF_FOR_DAY_BOOK_REPORTS =  "PDFs/getPDFForDayBookReports"
    const val GET_PDF_FOR_TRIAL_BALANCE_REPORTS =  "PDFs/getPDFForTrialBalanceReports"
    const val GET_PDF_FOR_PROFIT_AND_LOSS_REPORTS =  "PDFs/getPDFForProfitAndLossReports"
    const val GET_PDF_FOR_BALANCE_SHEET_REPORTS =  "PDFs/getPDFForBalancesheetReports"
    const val GET_PARTY_INFORMATION = "LedgerDetails/getPartyInformation"
    /**
     * Receivable, Payable and their Details counterparts are bare controller names with no action
     * segment.
     */
    const val FETCH_RECEIVABLE = "Receivable"
    const val FETCH_PAYABLE = "Payable"
    const val FETCH_LEDGER_BY_RECEIVABLE = "ReceivableDetails"
    const val FETCH_LEDGER_BY_PAYABLE = "PayableDetails"
    const val DASHBOARD_PURCHASE_SALES_WISE_SUMMARY = "Dashboard/purchaseOrSalesWiseSummary"
    const val GET_OUTSTANDING_BILLWISE_DETAILS = "Vouchers/getOutstandingBillWiseVouchersDetails"
    const val GET_TRAIL_BALANCE_VOUCHER_DETAILS = "Dashboard/getTrialBalanceVoucherDetails"
    const val GET_FILTERS_FOR_OUTSTANDINGS = "Dashboard/getFiltersForOutstandings"
    const val GET_OUTSTANDING_VOUCHERS_DETAILS = "Vouchers/getOutstandingVouchersDetails"
    const val GET_OUTSTANDING_DETAILS = "Dashboard/getOutstandingDetails"
    const val INACTIVE_LIST = "Reports/getInactiveCustomers"
    const val INACTIVE_ITEMS_LIST = "Reports/getInactiveItems"
    const val TOP_REPORTS_LIST = "Reports/getTopReports"
    const val GET_PUNCH_DETAILS = "Ledgers/getPunchDetails"
    /**
     * Check-in adds a punch record and check-out updates one, so these two paths pair up;
     * GET_PUNCH_DETAILS reads the records and GET_PUNCH_INOUT_LIST reports on them.
     */
    const val UPDATE_CHECK_IN = "Ledgers/addPunchDetails"
    const val UPDATE_CHECK_OUT = "Ledgers/updatePunchDetails"
    const val GET_PUNCH_INOUT_LIST = "Reports/getPunchInReports"
    const val LEDGERS_FROM_SYNC = "Ledgers/ledgersFromSync"

    /**
     * Despite the trial balance name, this path points at the group summary action under Reports.
     */
    const val GET_TRIAL_BALANCE_DETAIL = "Reports/getGroupSummary"
    const val GET_PDF_FOR_OUTSTANDING_DETAILS = "PDFs/getPDFForOutstandingDetails"
    const val GET_PDF_FOR_OUTSTANDING_VOUCHER_DETAILS = "PDFs/getPDFForOutstandingVouchersDetails"
    const val GET_PDF_FOR_VOUCHER_DETAILS_FROM_SYNC = "PDFs/getPDFForVoucherDetailsFromSync"
    const val GET_PDF_FOR_VOUCHER_DETAILS = "PDFs/getPDFForVoucherDetails"
    const val GET_PDF_BY_SUMMARY = "PDFs/getPDFBySummary"

    /**
     * Payment or receipt and journal or contra vouchers each have a plain PDF path and a FromSync
     * PDF path in this block.
     */
    const val GET_PDF_FOR_VOUCHER_DETAILS_FOR_PAYMENT_RECEIPTS = "PDFs/getPDFForVoucherDetailsForPaymentOrReceipts"
    const val GET_PDF_FOR_VOUCHERS_DETAILS_FOR_JOURNAL_CONTRA = "PDFs/getPDFForVoucherDetailsForJournalsOrContra"
    const val GET_PDF_FOR_VOUCHERS_DETAILS_FOR_PAYMENT_RECEIPT_FROM_SYNC = "PDFs/getPDFForVoucherDetailsForPaymentOrReceiptsFromSync"
    const val GET_PDF_FOR_VOUCHERS_DETAILS_FOR_JOURNAL_CONTRA_FROM_SYNC = "PDFs/getPDFForVoucherDetailsForJournalsOrContraFromSync"
    const val GET_PDF_FOR_INACTIVE_CUSTOMER = "PDFs/getPDFForInactiveCustomers"
    const val GET_PDF_FOR_INACTIVE_ITEMS = "PDFs/getPDFForInactiveItems"
    const val GET_PDF_FOR_TOP_REPORT = "PDFs/getPDFForTopReports"
    const val GET_PDF_FOR_PUNCH_INOUT_REPORT = "PDFs/getPDFForPunchInsReports"

    //ledger
    const val LEDGER_DETAIL_LEDGER_SUMMARY = "LedgerDetails/getLedgerSummary"
    /**
     * This path is the bare Vouchers controller; the details path below adds the getVoucherDetails
     * action to it.
     */
    const val LEDGER_DETAIL_LEDGER_VOUCHER = "Vouchers"
    const val LEDGER_DETAIL_ITEM_WISE = "LedgerDetails/getItemWiseLedgerDetails"
    const val LEDGER_DETAIL_LEDGER_VOUCHER_Details = "Vouchers/getVoucherDetails"

    //items
    const val MASTER_ITEM_LIST_WITH_PAGINATION = "Items/itemListWithPagination"
    /**
     * This path is the bare Items controller, while the list and the group or category lookups
     * around it add actions.
     */
    const val MASTER_ITEM_DETAILS = "Items"
    const val ITEM_DETAIL_BY_GROUP = "Items/itemsByStockGroups"
    const val ITEM_DETAIL_BY_CATEGORY = "Items/itemsByCategory"
    const val GET_ITEMS_CATEGORY = "Items/getItemcategory"
    const val ITEM_LEDGER_SUMMARY = "Items/getItemWiseSummary"
    const val ITEM_LEDGER_VOUCHER = "Items/getItemwiseAndLedgerWiseVouchers"
    const val GET_DETAILED_STOCK_ITEM_LIST = "Items/getDetailedStokItemList"
    const val GET_ITEM_GROUP_WITH_PAGINATION = "Items/getItemGroupWithPagination"

    // get vouchers payment,receipt,contra,journal
    const val GET_ITEM_WISE_VOUCHERS = "Items/getItemwiseVouchers"
    const val CUSTOMER_ITEM_WISE = "Items/getItemWiseSuppliersOrCustomers"
    const val GET_VOUCHER_DETAILS_FOR_PAYMENT_AND_RECEIPTS = "Vouchers/voucherDetailsForPaymentAndReceipts"
    const val GET_JOURNAL_CONTRA_VOUCHER_DETAILS = "Vouchers/getJournalOrContraVoucherDetails"
    const val GET_VOUCHERS_FOR_EXPANCES = "Vouchers/getVouchersForExpances"

    //Master
    const val MASTER_PARTY_DETAILS = "Ledgers"
    /**
     * This path is its own controller with no action segment, unlike the Ledgers paths nearby.
     */
    const val LEDGER_WISE_SALES_BY_GROSS_NET = "LedgerSales"

    //Cash and bank
    const val GET_VOUCHERS_FOR_CASH_BANK = "Vouchers/getVouchersForCashOrBank"
    const val GET_BANK_LEDGERS = "Configuration/getBankLedgers"
    /**
     * This path holds the same value as LEDGER_REPORTS, so both constants reach one endpoint.
     */
    const val GET_LEDGER_GROUPS = "Ledgers/ledgerGroups"
    const val GET_LEDGERS_LIST_FOR_CASH_BANK = "Ledgers/ledgersListForCashAndBank"
    const val GET_LEDGERS_WITHOUT_PAGINATION = "Ledgers/getLedgersWithoutPagination"
    const val GET_LEDGERS_LIST_BY_PARENT = "Ledgers/ledgersListByParent"

    //Ledger Voucher  --- Get Stock Item
    const val MASTER_ITEMS_GROUP = "Items/getItemGroup"
    const val MASTER_ITEMS_CATEGORY = "ItemsCategory"

    //Ledger Voucher  --- Party filter
    const val GET_TRANSACTION_TYPES = "Vouchers/getTransactionTypes"
    const val GET_LEDGER_VOUCHER_TYPE = "Vouchers/getLedgerVoucherType"
    const val GET_VOUCHERS_BY_PARTY_LEDGER_NAME = "Vouchers/getVouchersByPartyLedgerName"
    const val GET_VOUCHERS_BY_LEDGER_NAME_AND_GROUP = "Vouchers/getVouchersByLedgerNameAndGroup"
    const val GET_VOUCHERS_PAYMENT_RECEIPTS = "Vouchers/getVouchersForPaymentOrReceipts"

    //Dashboard
    const val DASHBOARD = "Dashboard"


    /**
     * Like the other paths, this is a bare controller name that getUrl would prefix with the
     * version.
     */
    const val GET_VERSION = "APIVersion"

    /**
     * Builds apiVersion + "/" + link, reading the version from LoginHelper.instance.userData on
     * every call. With apiVersion "v1" and LOGIN, it returns "v1/Login". The link is joined
     * exactly as given, so a link with its own leading slash would produce "v1//Login", and the
     * result never includes a host. The user data must already hold the version when this runs,
     * because nothing here supplies a fallback.
     */
    fun getUrl(link : String): String {
        return LoginHelper.instance.userData.apiVersion+"/"+link
    }
}
