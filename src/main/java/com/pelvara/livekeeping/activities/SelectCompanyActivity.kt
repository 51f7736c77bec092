/*
 * Lets the user pick companies from the owner's company list and then either grants them to an
 * existing user or registers a new user with them. onCreate reads the optional intent extras,
 * binds the shared selectCompanyModels list to SelectCompanyAdapter and calls callAPI, whose
 * callback fills the list and toggles the no-data view. The search view filters the adapter as
 * text changes. On submit, the checked rows are stored on the ApplicationLoader singleton before
 * callAddCompany or callAddUser runs, because both request builders read the selection from there
 * and not from the adapter. The companion field lets callAddUser close this screen by its static
 * reference.
 */
package com.pelvara.livekeeping.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SelectCompanyAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.models.SelectCompanyModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_select_company.*

import org.json.JSONObject

class SelectCompanyActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {

    /**
     * The same list instance is handed to SelectCompanyAdapter at construction; callAPI clears it,
     * and the request callback appends to it before calling notifyDataSetChanged.
     */
    private var selectCompanyModels: ArrayList<SelectCompanyModel> = arrayListOf()
    private lateinit var selectCompanyAdapter: SelectCompanyAdapter
    /**
     * Holds comma-separated company ids from the "companies" extra; it stays empty when the extra
     * is absent, and then no company is excluded from the list.
     */
    private var selectedCompany: String = ""

    /**
     * A non-empty userId sends the submit button down the callAddCompany path instead of
     * callAddUser; mainUserId is only sent in that path.
     */
    var userId: String = ""
    var mainUserId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company)
        // Published to the companion so callAddUser's success handler can close this screen by its
        // static reference.
        selectCompanyActivity = this
        ivRight.setImageResource(R.drawable.ic_action_search)
        tvTitle?.text = resources.getString(R.string.str_select_company)
        llLeft.setOnClickListener { onBackPressed() }
        llRight.setOnClickListener { searchingView.showSearch(true) }

        // Every extra is optional, and each field keeps "" when its extra is missing.
        if (intent.hasExtra("companies")) {
            selectedCompany = intent.getStringExtra("companies")!!
        }

        if (intent.hasExtra("userId")) {
            userId = intent.getStringExtra("userId")!!
        }

        if (intent.hasExtra("mainUserId")) {
            mainUserId = intent.getStringExtra("mainUserId")!!
        }

        searchingView.background = (resources.getDrawable(R.drawable.rectangle_theme_background))
        searchingView.setOnQueryTextListener(this)
        // The search bar starts hidden and only opens through the right-hand toolbar button.
        searchingView.setOpenSearchStartup(false)

        selectCompanyAdapter = SelectCompanyAdapter(this, selectCompanyModels)
        val llm = LinearLayoutManager(this)
        recyclerView.layoutManager = llm
        val itemDecorator = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecorator.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(itemDecorator)
        recyclerView.adapter = selectCompanyAdapter
        // Runs after the adapter is attached, so the notifyDataSetChanged in the response callback
        // reaches a bound RecyclerView.
        callAPI()

        btnSubmit.setOnClickListener {
            // This local shadows the field and holds only the rows that getCheckData reports, not
            // the whole list.
            val selectCompanyModels = selectCompanyAdapter.getCheckData()
            if (selectCompanyModels.size == 0) {
                ToastHelper.displayInfo(resources.getString(R.string.str_select_company))
            } else {
                // Both branches store the selection on ApplicationLoader first, since
                // callAddCompany and callAddUser build their company arrays from
                // ApplicationLoader.getInstance().selectCompanyModels.
                if (userId.isNotEmpty()) {
                    ApplicationLoader.getInstance().selectCompanyModels = selectCompanyModels
                    callAddCompany()
                } else {
                    ApplicationLoader.getInstance().selectCompanyModels = selectCompanyModels
                    callAddUser()
                }
            }
        }
    }

    /**
     * Clearing first stops a repeat call from appending a second copy of every company.
     */
    private fun callAPI() {
        selectCompanyModels.clear()
        sendRequestCompany()
    }

    private fun sendRequestCompany() {
        val url = WebLinks.getUrl("Company/getOwnerwiseCompanies")
        val jsonObject = JsonObject()
        // The filter uses the logged-in user's mainUserId, not the mainUserId extra, and an empty
        // searchTerm.
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        jsonObject.addProperty("searchTerm", "")
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this, url, jsonObject, object : ApiCallingInterface {
            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonResult = JSONObject(response)
                    val dataArray = jsonResult.getJSONObject("data")
                    // A "0" row is always inserted ahead of the companies, so a list holding only
                    // that row means nothing was returned or everything was excluded.
                    selectCompanyModels.add(SelectCompanyModel("0", resources.getString(R.string.str_select_all_company)))
                    val jsonArray = dataArray.getJSONArray("companyDetails")
                    if (selectedCompany == "") {
                        for (i in 0 until jsonArray.length()) {
                            val selectCompanyModel = SelectCompanyModel(jsonArray.getJSONObject(i).getString("companyId"), jsonArray.getJSONObject(i).getString("companyName"))
                            selectCompanyModels.add(selectCompanyModel)
                        }
                    } else {
                        // The extra is split on commas and trimmed, so "12, 15" becomes ["12",
                        // "15"]. A company is then excluded only when its companyId matches one of
                        // those strings exactly.
                        val ar = selectedCompany.split(",").map { it.trim() }
                        for (i in 0 until jsonArray.length()) {
                            val selectCompanyModel = SelectCompanyModel(jsonArray.getJSONObject(i).getString("companyId"), jsonArray.getJSONObject(i).getString("companyName"))
                            selectCompanyModel.isChecked = ar.contains(selectCompanyModel.companyId)
                            // Companies listed in the "companies" extra are left out
                            if (!ar.contains(selectCompanyModel.companyId)) {
                                selectCompanyModels.add(selectCompanyModel)
                            }
                        }
                    }
                    selectCompanyAdapter.notifyDataSetChanged()
                    // The threshold is 1 because of the placeholder row. For example, three
                    // companies that are all listed in the extra leave a size of 1, so tvNoData is
                    // shown.
                    if (selectCompanyModels.size <= 1) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {
                // callAPI cleared the list before the request, so after a failed first load the
                // size is 0 and the no-data view is shown.
                if (selectCompanyModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Builds the new-user request: profile fields come from ApplicationLoader, and mainUserId is
     * the logged-in user's userId. Each selected company gets the same fixed grant: every write
     * flag and report set to true, every read flag true except sales order and purchase order,
     * stock rate and amount access, and empty ledgerGroups and stockGroups arrays.
     */
    private fun callAddUser() {
        val url = WebLinks.getUrl("UserPermissions/addMyUser")
        val jsonObject = JsonObject()
        jsonObject.addProperty("email", ApplicationLoader.getInstance().email)
        jsonObject.addProperty("mobile", ApplicationLoader.getInstance().mobile)
        jsonObject.addProperty("firstName", ApplicationLoader.getInstance().firstName)
        jsonObject.addProperty("lastName", ApplicationLoader.getInstance().lastName)
        jsonObject.addProperty("country", ApplicationLoader.getInstance().country)
        jsonObject.addProperty("state", ApplicationLoader.getInstance().state)
        jsonObject.addProperty("city", ApplicationLoader.getInstance().city)
        jsonObject.addProperty("pinCode", ApplicationLoader.getInstance().pinCode)
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("registerFrom", "Android")
        jsonObject.addProperty("appVersion", "4.6")
        val companiesArray = JsonArray()
        for (j in ApplicationLoader.getInstance().selectCompanyModels.indices) {
            val jsonCompany = JsonObject()
            jsonCompany.addProperty("companyId", ApplicationLoader.getInstance().selectCompanyModels[j].companyId)
            jsonCompany.addProperty("companyName", ApplicationLoader.getInstance().selectCompanyModels[j].companyName)
            jsonCompany.addProperty("isChecker", true)
            jsonCompany.addProperty("isMaker", true)
            jsonCompany.addProperty("isAdmin", true)
            jsonCompany.addProperty("isAllGroupsOrLedgers", true)
            jsonCompany.addProperty("isAllStockGroupsOrItems", true)

            val stockItemAccessibility = JsonObject()
            stockItemAccessibility.addProperty("hasAvgPerRateAccess", true)
            stockItemAccessibility.addProperty("hasAmountAccess", true)
            jsonCompany.add("stockItemAccessibility", stockItemAccessibility)

            val isWrite = JsonObject()
            isWrite.addProperty("isContra", true)
            isWrite.addProperty("isPurchaseOrder", true)
            isWrite.addProperty("isDebitNote", true)
            isWrite.addProperty("isSales", true)
            isWrite.addProperty("isPayment", true)
            isWrite.addProperty("isReceipt", true)
            isWrite.addProperty("isPurchase", true)
            isWrite.addProperty("isCreditNote", true)
            isWrite.addProperty("isSalesOrder", true)
            isWrite.addProperty("isJournal", true)
            jsonCompany.add("isWrite", isWrite)

            val reports = JsonObject()
            reports.addProperty("isTrialBalance", true)
            reports.addProperty("isProfitLoss", true)
            reports.addProperty("isBalanceSheet", true)
            jsonCompany.add("reports", reports)

            val isRead = JsonObject()
            isRead.addProperty("isContra", true)
            isRead.addProperty("isPayment", true)
            isRead.addProperty("isReceipt", true)
            isRead.addProperty("isJournal", true)
            isRead.addProperty("isDebitNote", true)
            isRead.addProperty("isOutstandingPayable", true)
            isRead.addProperty("isSales", true)
            isRead.addProperty("isCash", true)
            isRead.addProperty("isPurchase", true)
            isRead.addProperty("isSalesOrder", false)
            isRead.addProperty("isPurchaseOrder", false)
            isRead.addProperty("isOutstandingReceivable", true)
            isRead.addProperty("isCreditNote", true)
            isRead.addProperty("isBank", true)
            jsonCompany.add("isRead", isRead)

            jsonCompany.add("ledgerGroups", JsonArray())
            jsonCompany.add("stockGroups", JsonArray())
            companiesArray.add(jsonCompany)
        }

        jsonObject.add("companies", companiesArray)

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this, url, jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonResult = JSONObject(response)
                    val dataArray = jsonResult.getJSONObject("data")
                    // This falls back to ApplicationLoader's userId_2. When userRoles is present,
                    // every entry overwrites it, so with two roles the second role's userId is the
                    // one forwarded.
                    var mUserId: String = ApplicationLoader.getInstance().userId_2
                    if (dataArray.has("userRoles")) {
                        val jsonArr = dataArray.getJSONArray("userRoles")
                        for (i in 0 until jsonArr.length()) {
                            val jsonObject = jsonArr.getJSONObject(i)
                            mUserId = JsonHelper.getString(jsonObject, "userId")
                        }
                    }
                    // The resolved user id is passed as the "userId" extra to
                    // SelectCompanyPermissionNewActivity.
                    Utility.callActivity(this@SelectCompanyActivity, SelectCompanyPermissionNewActivity::class.java, "userId", mUserId)
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
                // Runs even when parsing failed, after the log call. It closes this instance, then
                // the companion-held instance (the same one unless a later onCreate replaced it),
                // and then AddUserActivity when its static reference is set.
                Utility.killActivity(this@SelectCompanyActivity)
                Utility.killActivity(selectCompanyActivity)
                if (AddUserActivity.addUserActivity != null) {
                    Utility.killActivity(AddUserActivity.addUserActivity)
                }
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    /**
     * Grants the selected companies to an existing user, identified by the userId and mainUserId
     * extras. Only name, email and mobile are sent from ApplicationLoader, and each company
     * carries the same permission set as in callAddUser except that stockItemAccessibility is left
     * out.
     */
    private fun callAddCompany() {
        val url = WebLinks.getUrl("UserPermissions/addCompanyToExistingUser")
        val jsonObject = JsonObject()
        jsonObject.addProperty("email", ApplicationLoader.getInstance().email)
        jsonObject.addProperty("mobile", ApplicationLoader.getInstance().mobile)
        jsonObject.addProperty("firstName", ApplicationLoader.getInstance().firstName)
        jsonObject.addProperty("lastName", ApplicationLoader.getInstance().lastName)
        jsonObject.addProperty("userId", userId)
        jsonObject.addProperty("mainUserId", mainUserId)

        val companiesArray = JsonArray()
        for (j in ApplicationLoader.getInstance().selectCompanyModels.indices) {
            val jsonCompany = JsonObject()
            jsonCompany.addProperty("companyId", ApplicationLoader.getInstance().selectCompanyModels[j].companyId)
            jsonCompany.addProperty("companyName", ApplicationLoader.getInstance().selectCompanyModels[j].companyName)
            jsonCompany.addProperty("isChecker", true)
            jsonCompany.addProperty("isMaker", true)
            jsonCompany.addProperty("isAdmin", true)
            jsonCompany.addProperty("isAllGroupsOrLedgers", true)
            jsonCompany.addProperty("isAllStockGroupsOrItems", true)

            val isWrite = JsonObject()
            isWrite.addProperty("isContra", true)
            isWrite.addProperty("isPurchaseOrder", true)
            isWrite.addProperty("isDebitNote", true)
            isWrite.addProperty("isSales", true)
            isWrite.addProperty("isPayment", true)
            isWrite.addProperty("isReceipt", true)
            isWrite.addProperty("isPurchase", true)
            isWrite.addProperty("isCreditNote", true)
            isWrite.addProperty("isSalesOrder", true)
            isWrite.addProperty("isJournal", true)
            jsonCompany.add("isWrite", isWrite)

            val reports = JsonObject()
            reports.addProperty("isTrialBalance", true)
            reports.addProperty("isProfitLoss", true)
            reports.addProperty("isBalanceSheet", true)
            jsonCompany.add("reports", reports)

            val isRead = JsonObject()
            isRead.addProperty("isContra", true)
            isRead.addProperty("isPayment", true)
            isRead.addProperty("isReceipt", true)
            isRead.addProperty("isJournal", true)
            isRead.addProperty("isDebitNote", true)
            isRead.addProperty("isOutstandingPayable", true)
            isRead.addProperty("isSales", true)
            isRead.addProperty("isCash", true)
            isRead.addProperty("isPurchase", true)
            isRead.addProperty("isSalesOrder", false)
            isRead.addProperty("isPurchaseOrder", false)
            isRead.addProperty("isOutstandingReceivable", true)
            isRead.addProperty("isCreditNote", true)
            isRead.addProperty("isBank", true)
            jsonCompany.add("isRead", isRead)

            jsonCompany.add("ledgerGroups", JsonArray())
            jsonCompany.add("stockGroups", JsonArray())
            companiesArray.add(jsonCompany)
        }
        jsonObject.add("companies", companiesArray)

        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this, url, jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // The response body is not read. Success only reports RESULT_OK to the launching
                // screen and closes this one.
                setResult(RESULT_OK)
                Utility.killActivity(this@SelectCompanyActivity)
            }

            // On failure the screen stays open with its selection intact, so the user can submit
            // again.
            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    /**
     * Returning false leaves submit handling to the search view, since filtering already happens
     * on every text change.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Each text change runs the adapter's Filter over the current list, and returning true
        // marks the change as handled.
        selectCompanyAdapter.getFilter().filter(newText)
        return true
    }

    /**
     * When the search bar is open, back closes only the search; a second press closes the
     * activity.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen) {
            searchingView.closeSearch()
        } else {
            Utility.killActivity(this)
        }
    }

    companion object {
        /**
         * Holds the most recently created instance. Reading it before any onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var selectCompanyActivity: SelectCompanyActivity
    }
}
