package com.pelvara.livekeeping

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings
import com.google.gson.JsonObject
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.AgingValuesModel
import com.pelvara.livekeeping.models.BalanceSheetModel
import com.pelvara.livekeeping.models.ContraAddItemModel
import com.pelvara.livekeeping.models.CreditNoteDebitNoteAddItemModel
import com.pelvara.livekeeping.models.JournalAddItemModel
import com.pelvara.livekeeping.models.LocationModel
import com.pelvara.livekeeping.models.OrderAddItemModel
import com.pelvara.livekeeping.models.ProfitAndLossModel
import com.pelvara.livekeeping.models.SelectCompanyModel
import com.pelvara.livekeeping.models.SelectItemModel
import com.pelvara.livekeeping.models.VoucherAddItemModel
import org.json.JSONObject
import java.util.Calendar

/**
 * The Application the manifest names. It holds the state screens hand to each other in memory:
 * the dashboard's date range, the voucher entry lists, the user being edited and the logged-in
 * user's permissions for the selected company. Nothing here is stored; it is lost with the process.
 * Some members are also reachable in getter form (getStartDate() and so on), as callers use both.
 */
class ApplicationLoader : Application() {

    companion object {
        private var application: ApplicationLoader? = null

        @get:JvmName("instance")
        val instance: ApplicationLoader
            get() = application!!

        fun getInstance(): ApplicationLoader = application!!
    }

    /** The device's Settings.Secure.ANDROID_ID, sent as deviceId on login and logout. */
    var android_id = ""

    // Range and calendar the dashboard last used; report screens start from them.
    @get:JvmName("startDateValue")
    var startDate = ""
    @get:JvmName("endDateValue")
    var endDate = ""
    @get:JvmName("currentCalendarValue")
    var currentCalendar: Calendar = Calendar.getInstance()

    // Voucher being created or updated: its type, parent group and the entry lists.
    var parent = ""
    var voucherParent = ""
    var voucherTypeName = ""
    @get:JvmName("partyNameValue")
    var partyName = ""
    @get:JvmName("voucherAddItemModelsValue")
    var voucherAddItemModels = ArrayList<VoucherAddItemModel>()
    var voucherUpdateItemModels = ArrayList<VoucherAddItemModel>()
    @get:JvmName("orderAddItemModelsValue")
    var orderAddItemModels = ArrayList<OrderAddItemModel>()
    var orderUpdateItemModels = ArrayList<OrderAddItemModel>()
    var journalAddItemModels = ArrayList<JournalAddItemModel>()
    var journalUpdateItemModels = ArrayList<JournalAddItemModel>()
    var contraAddItemModels = ArrayList<ContraAddItemModel>()
    var contraUpdateItemModels = ArrayList<ContraAddItemModel>()
    var creditNoteDebitNoteAddItemModels = ArrayList<CreditNoteDebitNoteAddItemModel>()
    var creditNoteDebitNoteUpdateItemModels = ArrayList<CreditNoteDebitNoteAddItemModel>()

    // Report rows handed from a report screen to its detail screen.
    var balanceSheetModels = ArrayList<BalanceSheetModel>()
    var profitAndLossModels = ArrayList<ProfitAndLossModel>()
    @get:JvmName("listAgingvalueValue")
    var listAgingvalue = ArrayList<AgingValuesModel>()
    var listoflocation = ArrayList<LocationModel>()

    // User being added or edited on the user and permission screens.
    var userId = ""
    var userId_2 = ""
    var mainUserId = ""
    var firstName = ""
    var lastName = ""
    var email = ""
    var mobile = ""
    var country = ""
    var state = ""
    var city = ""
    var pinCode = ""
    var emailOtp = ""
    var mobileOtp = ""
    @get:JvmName("selectCompanyModelsValue")
    var selectCompanyModels = ArrayList<SelectCompanyModel>()
    var selectItemModels = ArrayList<SelectItemModel>()

    /** Whether the party opened last is punched in. */
    @set:JvmName("punchingValue")
    var punching = false
    val isPunching: Boolean
        get() = punching

    // The logged-in user's permissions for the selected company, set by callGetUserPermissions.
    var hasAmount = false
    var hasAvgPerchaseRate = false
    var admin = false
    var maker = false
    var checker = false
    var readSales = false
    var readSalesOrder = false
    var readPurchase = false
    var readPurchaseOrder = false
    var readReceipt = false
    var readPayment = false
    var readJournal = false
    var readContra = false
    var readCreditNote = false
    var readDebitNote = false
    var readCash = false
    var readBank = false
    var writeSales = false
    var writeSalesOrder = false
    var writePurchase = false
    var writePurchaseOrder = false
    var writeReceipt = false
    var writePayment = false
    var writeJournal = false
    var writeContra = false
    var writeCreditNote = false
    var writeDebitNote = false

    @SuppressLint("HardwareIds")
    override fun onCreate() {
        super.onCreate()
        application = this
        android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // FirebaseInitProvider does this on a device; test hosts create no providers.
        com.google.firebase.FirebaseApp.initializeApp(this)
    }

    fun getStartDate() = startDate
    fun getEndDate() = endDate
    fun getCurrentCalendar() = currentCalendar
    fun getPartyName() = partyName
    fun getVoucherAddItemModels() = voucherAddItemModels
    fun getOrderAddItemModels() = orderAddItemModels
    fun getListAgingvalue() = listAgingvalue
    fun getSelectCompanyModels() = selectCompanyModels
    fun setPunching(punching: Boolean) {
        this.punching = punching
    }

    /**
     * Fetches the logged-in user's permissions for the selected company into the flags above, then
     * calls listener.onItemClick(0) so the caller can open the screen that needs them. A missing
     * block keeps the flags it holds; on failure the error is shown and the listener is not called.
     */
    fun callGetUserPermissions(context: Context?, listener: OnItemClickListener) {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.instance.userData.userId)
        params.addProperty("companyId", LoginHelper.instance.userData.companyId)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("UserPermissions/getUsersPermission"), params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val data = JSONObject(response).getJSONObject("data")
                admin = JsonHelper.getBoolean(data, "isAdmin")
                maker = JsonHelper.getBoolean(data, "isMaker")
                checker = JsonHelper.getBoolean(data, "isChecker")
                if (data.has("stockItemAccessibility")) {
                    val access = data.getJSONObject("stockItemAccessibility")
                    hasAmount = JsonHelper.getBoolean(access, "hasAmountAccess")
                    hasAvgPerchaseRate = JsonHelper.getBoolean(access, "hasAvgPerRateAccess")
                }
                if (data.has("isRead")) {
                    val read = data.getJSONObject("isRead")
                    readSales = JsonHelper.getBoolean(read, "isSales")
                    readSalesOrder = JsonHelper.getBoolean(read, "isSalesOrder")
                    readPurchase = JsonHelper.getBoolean(read, "isPurchase")
                    readPurchaseOrder = JsonHelper.getBoolean(read, "isPurchaseOrder")
                    readReceipt = JsonHelper.getBoolean(read, "isReceipt")
                    readPayment = JsonHelper.getBoolean(read, "isPayment")
                    readJournal = JsonHelper.getBoolean(read, "isJournal")
                    readContra = JsonHelper.getBoolean(read, "isContra")
                    readCreditNote = JsonHelper.getBoolean(read, "isCreditNote")
                    readDebitNote = JsonHelper.getBoolean(read, "isDebitNote")
                    readCash = JsonHelper.getBoolean(read, "isCash")
                    readBank = JsonHelper.getBoolean(read, "isBank")
                }
                if (data.has("isWrite")) {
                    val write = data.getJSONObject("isWrite")
                    writeSales = JsonHelper.getBoolean(write, "isSales")
                    writeSalesOrder = JsonHelper.getBoolean(write, "isSalesOrder")
                    writePurchase = JsonHelper.getBoolean(write, "isPurchase")
                    writePurchaseOrder = JsonHelper.getBoolean(write, "isPurchaseOrder")
                    writeReceipt = JsonHelper.getBoolean(write, "isReceipt")
                    writePayment = JsonHelper.getBoolean(write, "isPayment")
                    writeJournal = JsonHelper.getBoolean(write, "isJournal")
                    writeContra = JsonHelper.getBoolean(write, "isContra")
                    writeCreditNote = JsonHelper.getBoolean(write, "isCreditNote")
                    writeDebitNote = JsonHelper.getBoolean(write, "isDebitNote")
                }
                listener.onItemClick(0)
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }
}
