/*
 * Lets a main user view and edit another user's per-company permissions, using the shared company
 * list held by ApplicationLoader as the single store that this screen and its sub-screens read and
 * write. On start it posts the target user id to the details endpoint, rebuilds the shared list
 * from the returned companies and opens a non-cancelable picker. Picking a company stores its
 * index in companyPosition, shows its name and fetches that company's permission flags into the
 * same list entry. Only the admin switch is edited here; the other rows open sub-screens with the
 * same index, and adding or deleting a company reloads everything.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SelectCompanyDialogAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnDoubleItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnSelectCompanyClickListener
import com.pelvara.livekeeping.models.SelectCompanyLedgerGroupPermissionModel
import com.pelvara.livekeeping.models.SelectCompanyModel
import com.pelvara.livekeeping.models.SelectCompanyStockGroupPermissionModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import org.json.JSONObject

/**
 * Holds no permission data of its own: every read and write goes through
 * ApplicationLoader.getInstance().selectCompanyModels at index companyPosition.
 */
class SelectCompanyPermissionNewActivity : AppCompatActivity() {

    /**
     * Assigned in openCompanySelectionDialog and replaced each time the picker opens; the picker's
     * callbacks dismiss it, so those callbacks rely on it having been assigned before the dialog
     * is shown.
     */
    lateinit var dialog: AlertDialog
    /**
     * Rebuilt with each picker over the shared company list; the search box filters through it.
     */
    private lateinit var selectedCompanyItemDialogAdapter: SelectCompanyDialogAdapter
    /**
     * Id of the user whose permissions are edited; it stays empty when the launching intent has no
     * "userId" extra, and in that case the shared userId falls back to the first company's userId.
     */
    var userId = ""
    /**
     * Index of the chosen company in the shared list; callGetUserDetails resets it to 0, and
     * picking a company in the dialog sets it.
     */
    var companyPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company_permission_new)

        // Shows a search icon in the header, but the whole right-hand header area is made
        // invisible just below.
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_search)
        val tvTitle: AutoResizeTextView? = findViewById(R.id.tvTitle)
        tvTitle?.text = resources.getString(R.string.str_permissions)
        // The back arrow uses the same exit as the system back key, which is overridden at the end
        // of the class.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        val llRight: LinearLayout = findViewById(R.id.llRight)
        llRight.visibility = View.INVISIBLE

        // Must run before callGetUserDetails, because that request and its callback both read this
        // field.
        if (intent.hasExtra("userId")) {
            userId = intent.getStringExtra("userId")!!
        }
        // Fires the first load. The rows wired below only become meaningful once a company has
        // been picked from the dialog that this call opens.
        callGetUserDetails()

        // Reopens the picker over the list already loaded, without fetching it again.
        findViewById<TextView>(R.id.tvSelectCompany).setOnClickListener { openCompanySelectionDialog() }
        findViewById<TextView>(R.id.tvSelectLedgerGroup).setOnClickListener {
            // Each row below opens a sub-screen and passes companyPosition as the "position"
            // extra. That is the same index this activity uses into the shared company list, so
            // the sub-screen addresses the same company entry.
            Utility.callActivity(
                this,
                SelectCompanyLedgerGroupPermissionNewActivity::class.java,
                "position",
                companyPosition
            )
        }
        findViewById<TextView>(R.id.tvSelectStockGroup).setOnClickListener {
            Utility.callActivity(
                this,
                SelectCompanyStockGroupPermissionNewActivity::class.java,
                "position",
                companyPosition
            )
        }
        findViewById<TextView>(R.id.tvSelectReadVoucher).setOnClickListener {
            Utility.callActivity(
                this,
                SelectCompanyVoucherReadPermissionNewActivity::class.java,
                "position",
                companyPosition
            )
        }
        findViewById<TextView>(R.id.tvSelectWriteVoucher).setOnClickListener {
            Utility.callActivity(
                this,
                SelectCompanyVoucherWritePermissionNewActivity::class.java,
                "position",
                companyPosition
            )
        }
        findViewById<TextView>(R.id.tvSelectReports).setOnClickListener {
            Utility.callActivity(
                this,
                SelectCompanyReportPermissionNewActivity::class.java,
                "position",
                companyPosition
            )
        }
        findViewById<TextView>(R.id.tvSelectCheckerMaker).setOnClickListener {
            Utility.callActivity(
                this, SelectCompanyCheckerMakerPermissionNewActivity::class.java, "position",
                companyPosition
            )
        }
        findViewById<TextView>(R.id.tvSelectItem).setOnClickListener {
            Utility.callActivity(
                this, SelectStockItemPermissionNewActivity::class.java, "position",
                companyPosition
            )
        }
    }

    /**
     * Reloads the target user and their companies from the server and rebuilds the shared company
     * list. After a delete or an add it is called again, so the list and the selection always
     * restart from the server's view.
     */
    private fun callGetUserDetails() {
        // The index goes back to 0 and the list is emptied before the request is sent, so no stale
        // entry stays selected while the reload is pending.
        companyPosition = 0
        ApplicationLoader.getInstance().selectCompanyModels.clear()
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", userId)
        jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.userId)
        // Identifies the target by this screen's userId and the requester by the logged-in user's
        // id.
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("UserPermissions/getUserPermissionDetails"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // A missing "data" or "companies" key throws, and the catch below only
                        // logs it. The screen then shows no dialog and no error.
                        val data = JSONObject(response).getJSONObject("data")
                        ApplicationLoader.getInstance().firstName =
                            JsonHelper.getString(data, "firstName")
                        ApplicationLoader.getInstance().lastName =
                            JsonHelper.getString(data, "lastName")
                        ApplicationLoader.getInstance().email = JsonHelper.getString(data, "email")
                        ApplicationLoader.getInstance().mobile =
                            JsonHelper.getString(data, "mobileNo")
                        // The shared ids are set from this screen's values first, so the
                        // per-company fallback below only takes effect when userId is empty.
                        ApplicationLoader.getInstance().userId = userId
                        ApplicationLoader.getInstance().mainUserId =
                            LoginHelper.getInstance().userData.userId
                        val companyArray = data.getJSONArray("companies")
                        //If company list is empty
                        if (companyArray.length() == 0) {
                            ToastHelper.displayDialogOkCancel(
                                this@SelectCompanyPermissionNewActivity,
                                resources.getString(R.string.str_do_you_want_add_company_this_user),
                                object : OnDoubleItemClickListener {
                                    override fun onFirstItemClick(position: Int) {
                                        addCompany()
                                    }

                                    override fun onSecondItemClick(position: Int) {
                                        onBackPressed()
                                    }

                                })
                            // Stops here, so the picker never opens over an empty list.
                            return
                        }
                        // Builds one model per company, in server order, and appends it to the
                        // shared list. Its position in that list is the index later stored in
                        // companyPosition.
                        for (i in 0 until companyArray.length()) {
                            val companyObject = companyArray.getJSONObject(i)
                            val companyModel =
                                SelectCompanyModel(
                                    JsonHelper.getString(
                                        companyObject, "companyId"
                                    ), JsonHelper.getString(
                                        companyObject, "companyName"
                                    )
                                )
                            companyModel.permissionId =
                                JsonHelper.getString(companyObject, "permission_id")
                            companyModel.userId = JsonHelper.getString(companyObject, "userId")
                            companyModel.mainUserId =
                                JsonHelper.getString(companyObject, "mainUserId")
                            // Fills each shared id only while it is still empty, so the first
                            // company wins. For example, with no "userId" extra and companies
                            // whose userIds are "7" and "8", the shared userId becomes "7".
                            if (ApplicationLoader.getInstance().userId.length == 0)
                                ApplicationLoader.getInstance().userId = companyModel.userId
                            if (ApplicationLoader.getInstance().mainUserId.length == 0)
                                ApplicationLoader.getInstance().mainUserId =
                                    companyModel.mainUserId
                            ApplicationLoader.getInstance().selectCompanyModels.add(companyModel)
                        }

                        // Opening the picker is the only way a company gets chosen after a load.
                        openCompanySelectionDialog()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }

            }
        )
    }

    /**
     * Shows the chosen company's name and then starts fetching its permissions. It expects
     * companyPosition to be a valid index into a non-empty shared list.
     */
    fun setCompanyData() {
        val tvSelectCompany: TextView = findViewById(R.id.tvSelectCompany)
        tvSelectCompany.text =
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyName
        callGetCompanyWiseData()
    }

    /**
     * Fetches one company's permissions and copies them into the shared model at companyPosition.
     * It then refreshes the admin switch. The request uses this screen's userId, not the shared
     * one.
     */
    private fun callGetCompanyWiseData() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", userId)
        jsonObject.addProperty(
            "companyId",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId
        )
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("UserPermissions/getUsersPermission"),
            jsonObject,
            object : ApiCallingInterface {
                // The callback reads companyPosition when the response arrives, not when the
                // request was sent, so the values land on whichever company is selected at that
                // moment.
                override fun onSuccess(response: String, message: String) {
                    try {
                        val data = JSONObject(response).getJSONObject("data")
                        // Every nested block below is guarded by has(): when a section is missing
                        // from the response, the model keeps whatever values it held before for
                        // that section.
                        if (data.has("stockItemAccessibility")) {
                            val dataObject = data.getJSONObject("stockItemAccessibility")
                            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].hasAmtAccess =
                                JsonHelper.getBoolean(dataObject, "hasAmountAccess")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].hasAvgPerchaseRate =
                                JsonHelper.getBoolean(dataObject, "hasAvgPerRateAccess")
                        }
                        // These flags are assigned whether or not the keys exist, so their value
                        // for a missing key is whatever JsonHelper.getBoolean returns.
                        ApplicationLoader
                            .getInstance().selectCompanyModels[companyPosition].isChecker =
                            JsonHelper.getBoolean(data, "isChecker")
                        ApplicationLoader
                            .getInstance().selectCompanyModels[companyPosition].isMaker =
                            JsonHelper.getBoolean(data, "isMaker")
                        ApplicationLoader
                            .getInstance().selectCompanyModels[companyPosition].isAdmin =
                            JsonHelper.getBoolean(data, "isAdmin")
                        ApplicationLoader
                            .getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers =
                            JsonHelper.getBoolean(data, "isAllGroupsOrLedgers")
                        ApplicationLoader
                            .getInstance().selectCompanyModels[companyPosition].isAllStockGroupsOrItems =
                            JsonHelper.getBoolean(data, "isAllStockGroupsOrItems")
                        //READ Vouchers Data
                        if (data.has("isRead")) {
                            val readObject = data.getJSONObject("isRead")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadBank =
                                JsonHelper.getBoolean(readObject, "isBank")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadCash =
                                JsonHelper.getBoolean(readObject, "isCash")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadContra =
                                JsonHelper.getBoolean(readObject, "isContra")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadCreditNote =
                                JsonHelper.getBoolean(readObject, "isCreditNote")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadDebitNote =
                                JsonHelper.getBoolean(readObject, "isDebitNote")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadJournal =
                                JsonHelper.getBoolean(readObject, "isJournal")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadOutstandingPayables =
                                JsonHelper.getBoolean(readObject, "isOutstandingPayable")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadOutstandingReceivables =
                                JsonHelper.getBoolean(
                                    readObject,
                                    "isOutstandingReceivable"
                                )
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadPayment =
                                JsonHelper.getBoolean(readObject, "isPayment")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadPurchase =
                                JsonHelper.getBoolean(readObject, "isPurchase")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadPurchaseOrder =
                                JsonHelper.getBoolean(readObject, "isPurchaseOrder")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadReceipt =
                                JsonHelper.getBoolean(readObject, "isReceipt")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadSales =
                                JsonHelper.getBoolean(readObject, "isSales")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isReadSalesOrder =
                                JsonHelper.getBoolean(readObject, "isSalesOrder")
                        }
                        //WRITE Vouchers Data
                        if (data.has("isWrite")) {
                            val writeObject = data.getJSONObject("isWrite")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWriteContra =
                                JsonHelper.getBoolean(writeObject, "isContra")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWriteCreditNote =
                                JsonHelper.getBoolean(writeObject, "isCreditNote")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWriteDebitNote =
                                JsonHelper.getBoolean(writeObject, "isDebitNote")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWriteJournal =
                                JsonHelper.getBoolean(writeObject, "isJournal")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWritePayment =
                                JsonHelper.getBoolean(writeObject, "isPayment")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWritePurchase =
                                JsonHelper.getBoolean(writeObject, "isPurchase")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWritePurchaseOrder =
                                JsonHelper.getBoolean(writeObject, "isPurchaseOrder")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWriteReceipt =
                                JsonHelper.getBoolean(writeObject, "isReceipt")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWriteSales =
                                JsonHelper.getBoolean(writeObject, "isSales")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isWriteSalesOrder =
                                JsonHelper.getBoolean(writeObject, "isSalesOrder")
                        }
                        //REPORTS DATA
                        if (data.has("reports")) {
                            val writeObject = data.getJSONObject("reports")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isBalanceSheet =
                                JsonHelper.getBoolean(writeObject, "isBalanceSheet")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isProfitLoss =
                                JsonHelper.getBoolean(writeObject, "isProfitLoss")
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].isTrialBalance =
                                JsonHelper.getBoolean(writeObject, "isTrialBalance")
                        }

                        //Ledger Group Code
                        if (data.has("ledgerGroups")) {
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels.clear()
                            val trueArray = data.getJSONArray("ledgerGroups")
                            for (j in 0 until trueArray.length()) {
                                val groupObject = trueArray.getJSONObject(j)
                                val groupsModel =
                                    SelectCompanyLedgerGroupPermissionModel(
                                        JsonHelper.getString(groupObject, "guid"),
                                        JsonHelper.getString(
                                            groupObject,
                                            "guid"
                                        )
                                    )
                                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels.add(
                                    groupsModel
                                )
                            }
                        }
                        //Stock Group Code
                        if (data.has("stockGroups")) {
                            ApplicationLoader
                                .getInstance().selectCompanyModels[companyPosition].stockGroupsModels.clear()
                            val trueArray = data.getJSONArray("stockGroups")
                            for (j in 0 until trueArray.length()) {
                                val stockGroupObject = trueArray.getJSONObject(j)
                                val stockGroupsModel =
                                    SelectCompanyStockGroupPermissionModel(
                                        JsonHelper.getString(
                                            stockGroupObject,
                                            "guid"
                                        ),
                                        JsonHelper.getString(
                                            stockGroupObject,
                                            "guid"
                                        )
                                    )
                                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].stockGroupsModels.add(
                                    stockGroupsModel
                                )
                            }
                        }
                        // Runs only after every field is copied, so the admin switch reflects the
                        // response just stored.
                        setCompanyWiseData()
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // A failed permission fetch shows nothing and leaves the company's earlier values
                // in place.
                override fun onFailure(errorMessage: String) {
                }

            }
        )
    }

    /**
     * Copies the stored isAdmin value onto the switch; this is the only permission shown directly
     * on this screen.
     */
    private fun setCompanyWiseData() {
        // The listener is detached while the stored state is shown, so no update is sent
        findViewById<SwitchCompat>(R.id.scAdmin).setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(R.id.scAdmin).isChecked =
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAdmin
        // Reattaching the listener after setting isChecked means only user toggles reach
        // callUpdateCheckerMaker.
        findViewById<SwitchCompat>(R.id.scAdmin).setOnCheckedChangeListener(
            onAdminCheckedChangeListener
        )
    }

    /**
     * Declared as a property so that the same instance is reattached each time setCompanyWiseData
     * runs.
     */
    private val onAdminCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAdmin = isChecked
            // The model is updated before the request is sent, so the new value stays in memory
            // even if the server call fails.
            callUpdateCheckerMaker()
        }

    /**
     * Posts the role triple for the selected company to the roles update endpoint. It uses the
     * shared userId and mainUserId, not this screen's field.
     */
    private fun callUpdateCheckerMaker() {
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "permission_id",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].permissionId
        )
        jsonObject.addProperty(
            "companyId",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId
        )
        jsonObject.addProperty("userId", ApplicationLoader.getInstance().userId)
        jsonObject.addProperty("mainUserId", ApplicationLoader.getInstance().mainUserId)
        // isChecker and isMaker are sent exactly as last loaded, so toggling admin resends the
        // other two roles unchanged.
        jsonObject.addProperty(
            "isChecker", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isChecker
        )
        jsonObject.addProperty(
            "isMaker", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isMaker
        )
        jsonObject.addProperty(
            "isAdmin", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAdmin
        )
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("UserPermissions/updateUsersRoles"),
            jsonObject,
            object : ApiCallingInterface {
                // Both outcomes are ignored: no message is shown and nothing is reloaded.
                override fun onSuccess(response: String, message: String) {}
                override fun onFailure(errorMessage: String) {}
            })
    }

    /**
     * Builds and shows the company picker over the shared list. The picker has a title with an add
     * button, a search box and a list with edit and delete actions.
     */
    fun openCompanySelectionDialog() {
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        val layout: View = View.inflate(this, R.layout.dialog_title_with_button, null)
        layout.findViewById<TextView>(R.id.tvDialogTitle).setText(R.string.str_select_company)
        layout.findViewById<ImageView>(R.id.ivAdd).setImageResource(R.drawable.ic_action_add)
        // The add button first selects index 0 and loads that company, then launches the
        // add-company screen. This expects at least one company to be in the list.
        layout.findViewById<LinearLayout>(R.id.llAdd).setOnClickListener {
            dialog.dismiss()
            companyPosition = 0
            setCompanyData()
            addCompany()
        }
        dialogBuilder.setCustomTitle(layout)
        // Not cancelable, so the picker only closes through one of its own actions: pick, add or
        // delete.
        dialogBuilder.setCancelable(false)
        val dialogView: View = View.inflate(this, R.layout.dialog_list_with_search, null)
        dialogView.findViewById<EditText>(R.id.etSearch)
            .addTextChangedListener(object : TextWatcher {
                // Each edit filters the list by the box's full current text. The adapter is
                // assigned further down, before the dialog is shown and so before any typing can
                // happen.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    selectedCompanyItemDialogAdapter.getFilter().filter(
                        dialogView.findViewById<EditText>(
                            R.id.etSearch
                        ).text.toString()
                    )
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {}
            })
        // The adapter is handed the shared list itself, so reloads made through callGetUserDetails
        // are seen by the next picker built over it.
        selectedCompanyItemDialogAdapter = SelectCompanyDialogAdapter(
            this,
            ApplicationLoader.getInstance().selectCompanyModels,
            object : OnSelectCompanyClickListener {
                // The position reported by the adapter becomes the index used for every later read
                // and write on the shared list.
                override fun onItemClick(pos: Int, model: SelectCompanyModel) {
                    dialog.dismiss()
                    companyPosition = pos
                    setCompanyData()
                }

                // The picker is closed before the confirmation appears, and the delete is sent
                // only on confirm. The ids come from the row's own model rather than from
                // companyPosition.
                override fun onDeleteClick(pos: Int, model: SelectCompanyModel) {
                    dialog.dismiss()
                    ToastHelper.displayDialogOkCancel(
                        this@SelectCompanyPermissionNewActivity,
                        resources.getString(R.string.str_are_you_sure_you_want_to_delete_company),
                        object : OnItemClickListener {
                            override fun onItemClick(position: Int) {
                                callDeleteCompany(
                                    model.companyId,
                                    model.userId,
                                    model.mainUserId
                                )
                            }
                        })
                }
            })
        dialogView.findViewById<RecyclerView>(R.id.recyclerViewSearch)
            .setLayoutManager(LinearLayoutManager(this))
        val dividerItemDecoration =
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // Uses the list_bar drawable as the separator between rows.
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        dialogView.findViewById<RecyclerView>(R.id.recyclerViewSearch)
            .addItemDecoration(dividerItemDecoration)
        dialogView.findViewById<RecyclerView>(R.id.recyclerViewSearch)
            .setAdapter(selectedCompanyItemDialogAdapter)
        dialogBuilder.setView(dialogView)
        dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Asks the server to remove one company from the user; on success the whole list is reloaded
     * and the picker reopens.
     */
    fun callDeleteCompany(companyId: String, userId: String, mainUserId: String) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", companyId)
        jsonObject.addProperty("userId", userId)
        jsonObject.addProperty("mainUserId", mainUserId)
        ApiCallingHelper().callPostApi(
            this, WebLinks.getUrl("UserPermissions/deleteCompany"), jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // The reload resets the selection to 0, so no index from before the delete
                    // survives.
                    callGetUserDetails()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * Opens the company chooser and tells it which companies the user already has. The list is
     * passed as a comma-joined id string in list order, for example "4,9" for ids "4" and "9", or
     * "" when the list is empty.
     */
    fun addCompany() {
        val companies = StringBuilder()
        for (i in 0 until ApplicationLoader.getInstance().selectCompanyModels.size) {
            // A comma is added only before the second and later ids, so the string never starts or
            // ends with one.
            if (companies.isNotEmpty())
                companies.append(",")
            companies.append(ApplicationLoader.getInstance().selectCompanyModels[i].companyId)
        }
        val i = Intent(this, SelectCompanyActivity::class.java)
        i.putExtra("userId", ApplicationLoader.getInstance().userId)
        i.putExtra("mainUserId", ApplicationLoader.getInstance().mainUserId)
        i.putExtra("companies", companies.toString())
        // Uses 12345 as the request code, and onActivityResult matches that same code.
        Utility.callActivityForResult(this, i, 12345)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A reload happens only when the chooser returns OK for this request code; a cancel leaves
        // the current list and selection untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == 12345)
            callGetUserDetails()
    }

    /**
     * Replaces the default back behaviour with Utility.killActivity. The header arrow and the
     * Cancel answer in the no-company prompt both come here.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
