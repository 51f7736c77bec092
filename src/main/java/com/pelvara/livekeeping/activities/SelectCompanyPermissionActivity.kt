/*
 * Lets the user set eleven report permission switches and a ledger selection for each company,
 * then sends all of them for a new user in one request. The company models come from
 * ApplicationLoader and are indexed by companyPosition. setPermission copies the current model's
 * flags onto the switches, and getPermission copies the switches back after any switch click.
 * Choosing a company in the searchable dialog moves companyPosition and reloads the switches.
 * Ledgers come either from SelectLedgerActivity or from a fetch of every ledger the company has.
 * Submit checks that every company has at least one ledger, posts the combined payload and, on
 * success, closes this screen and the ones before it.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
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
import com.pelvara.livekeeping.adapters.SelectedCompanyItemAdapter
import com.pelvara.livekeeping.adapters.SelectedCompanyLedgerItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnSelectItemClickListener
import com.pelvara.livekeeping.models.SelectItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView

import org.json.JSONObject

/**
 * All per-company choices live in the SelectItemModel objects rather than in the views, so moving
 * between companies keeps what was set for each one.
 */
class SelectCompanyPermissionActivity : AppCompatActivity() {

    /**
     * Replaced in onCreate by the list from ApplicationLoader. Both adapters and the submitted
     * payload read this one list, so a flag or ledger change on a model shows in each of them.
     */
    private var selectedCompanyItemDialogModels = ArrayList<SelectItemModel>()
    /**
     * Built near the end of onCreate, after the first setPermission and selectCompany calls. Those
     * two calls must not use it. getPermission, which does use it, only runs on a switch click.
     */
    private lateinit var selectedCompanyPermissionLedgerAdapter : SelectedCompanyLedgerItemAdapter

    /**
     * Replaced each time selectCompany runs, and the item click listener dismisses whichever
     * dialog was shown last. onCreate calls selectCompany before either list can deliver a click,
     * so it is set before first use.
     */
    private lateinit var dialog: AlertDialog
    /**
     * Rebuilt with every dialog. The dialog's search box filters through this adapter.
     */
    private lateinit var selectedCompanyItemDialogAdapter: SelectedCompanyItemAdapter
    /**
     * Index into selectedCompanyItemDialogModels of the company that the switches, the ledger
     * picker and the all-ledger fetch act on. It is never checked against the list size.
     */
    private var companyPosition=0

    /**
     * The dialog adapter and the on-screen list adapter both use this listener, so a click in
     * either one selects that company and dismisses the dialog.
     */
    private val onSelectItemClickListener = object : OnSelectItemClickListener {
        override fun onItemClick(pos: Int, model: SelectItemModel) {
            // pos is used directly as an index into the full model list.
            companyPosition=pos
            dialog.dismiss()

            findViewById<TextView>(R.id.tvSelectCompany).text=model.itemName

            // Loads the chosen company's stored flags onto the switches, so the edits that follow
            // go to that company.
            setPermission()
        }
    }
    /**
     * Builds the screen with the first company selected and opens the company chooser straight
     * away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company_permission)

        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_search)

        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text=resources.getString(R.string.str_select_permissions)

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // The search icon set above is inside this container, so hiding it also hides the icon.
        findViewById<LinearLayout>(R.id.llRight).visibility=View.INVISIBLE

        // Index 0 is read next, so the list must hold at least one company or this line throws.
        selectedCompanyItemDialogModels=ApplicationLoader.getInstance().selectItemModels
        companyPosition=0
        findViewById<TextView>(R.id.tvSelectCompany).text=selectedCompanyItemDialogModels[0].itemName

        // The switches only have click listeners. Setting isChecked in code does not fire them, so
        // this never writes back through getPermission.
        setPermission()
        selectCompany()

        findViewById<TextView>(R.id.tvSelectCompany).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                selectCompany()
            }
        })

        findViewById<Button>(R.id.btnSelectLedger).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@SelectCompanyPermissionActivity,SelectLedgerActivity::class.java)
                // Passes the company id and the comma-separated ledger string kept from an earlier
                // pick. Request code 12345 is the one onActivityResult matches.
                intent.putExtra("companyId",selectedCompanyItemDialogModels[companyPosition].itemId)
                intent.putExtra("ledgers",selectedCompanyItemDialogModels[companyPosition].selectedLedgers)
                startActivityForResult(intent,12345)
            }
        })

        findViewById<Button>(R.id.btnSelectAllLedger).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Replaces this company's ledgers with every ledger the server returns for it.
                sendRequestAllLedger()
            }
        })

        findViewById<Button>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The request is only sent when every company has at least one ledger.
                if (checkValidation()){
                    callAddUser()
                }
            }
        })

        // All eleven switches share one listener. Whichever switch is clicked, it copies every
        // switch to the current company.
        findViewById<SwitchCompat>(R.id.switchSales).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchPurchase).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchCash).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchBank).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchReceipt).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchPayment).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchOSReceivable).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchOSPayable).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchTrialBalance).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchProfitAndLoss).setOnClickListener(onSwitchClickListener)
        findViewById<SwitchCompat>(R.id.switchBalanceSheet).setOnClickListener(onSwitchClickListener)

        // Gets the same listener as the dialog, so tapping a row here also makes that company
        // current.
        selectedCompanyPermissionLedgerAdapter=SelectedCompanyLedgerItemAdapter(this,selectedCompanyItemDialogModels,onSelectItemClickListener)

        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled=false
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter=selectedCompanyPermissionLedgerAdapter
    }


    /**
     * Returns false at the first company whose ledgers list is empty, after showing a dialog. For
     * example, with three companies where only the second has no ledgers, the third is never
     * checked. An empty model list returns true.
     */
    private fun checkValidation():Boolean{
        for (i in 0 until selectedCompanyItemDialogModels.size){
            if (selectedCompanyItemDialogModels[i].ledgers.isEmpty()){
                ToastHelper.displayDialog(this,R.string.str_select_ledger)
                return false
            }
        }
        return true
    }

    private fun callAddUser(){
        // The profile fields are read from ApplicationLoader, and mainUserId is the logged-in
        // user's id.
        val jsonObject = com.google.gson.JsonObject()
        jsonObject.addProperty("email",ApplicationLoader.getInstance().email)
        jsonObject.addProperty("mobile",ApplicationLoader.getInstance().mobile)
        jsonObject.addProperty("firstName",ApplicationLoader.getInstance().firstName)
        jsonObject.addProperty("lastName",ApplicationLoader.getInstance().lastName)
        jsonObject.addProperty("country",ApplicationLoader.getInstance().country)
        jsonObject.addProperty("state",ApplicationLoader.getInstance().state)
        jsonObject.addProperty("city",ApplicationLoader.getInstance().city)
        jsonObject.addProperty("pinCode",ApplicationLoader.getInstance().pinCode)
        jsonObject.addProperty("mainUserId",(LoginHelper.getInstance().userData.userId))

        // Holds one object per company, in list order, with its eleven flags and its ledgers as a
        // JSON array of strings. For example, ledgers ["12","15"] become "ledgers":["12","15"].
        var array = com.google.gson.JsonArray()
        for (i in 0 until selectedCompanyItemDialogModels.size){


            var object_com = com.google.gson.JsonObject()
            object_com.addProperty("companyId",selectedCompanyItemDialogModels[i].itemId)
            object_com.addProperty("isSales",selectedCompanyItemDialogModels[i].isSales)
            object_com.addProperty("isPurchase",selectedCompanyItemDialogModels[i].isPurchase)
            object_com.addProperty("isCash",selectedCompanyItemDialogModels[i].isCash)
            object_com.addProperty("isBank",selectedCompanyItemDialogModels[i].isBank)
            object_com.addProperty("isReceipt",selectedCompanyItemDialogModels[i].isReceipt)
            object_com.addProperty("isPayment",selectedCompanyItemDialogModels[i].isPayment)
            // The request keys differ from the model field names here and at isProfitLoss, so
            // renaming either side must keep this mapping.
            object_com.addProperty("isOutstandingReceivable",selectedCompanyItemDialogModels[i].isOSReceivable)
            object_com.addProperty("isOutstandingPayable",selectedCompanyItemDialogModels[i].isOSPayable)
            object_com.addProperty("isTrialBalance",selectedCompanyItemDialogModels[i].isTrialBalance)
            object_com.addProperty("isProfitLoss",selectedCompanyItemDialogModels[i].isProfitAndLoss)
            object_com.addProperty("isBalanceSheet",selectedCompanyItemDialogModels[i].isBalanceSheet)

            var array_led = com.google.gson.JsonArray()
            for (j in 0 until selectedCompanyItemDialogModels[i].ledgers.size){
                array_led.add(selectedCompanyItemDialogModels[i].ledgers[j])
            }
            object_com.add("ledgers",array_led)

            array.add(object_com)
        }
        jsonObject.add("companies",array)


        // Fixed strings sent with every request. They are not read from the build.
        jsonObject.addProperty("registerFrom","Android")
        jsonObject.addProperty("appVersion", "4.6")

        ApiCallingHelper().callPostApi(this,
                WebLinks.getUrl("UserPermissions/addMyUser"),
                jsonObject,
                object : ApiCallingInterface {
                    // Success closes this screen and the screens before it, in this order. Only
                    // AddUserActivity is checked for null before closing. Failure keeps them open
                    // so the request can be sent again.
                    override fun onSuccess(result: String, message: String) {
                        ToastHelper.displayInfo(message)

                        Utility.killActivity(this@SelectCompanyPermissionActivity)
                        Utility.killActivity(SelectCompanyActivity.selectCompanyActivity)
                        if (AddUserActivity.addUserActivity!=null) {
                            Utility.killActivity(AddUserActivity.addUserActivity)
                        }
                        Utility.killActivity(UserActivity.userActivity)
                    }

                    override fun onFailure(message: String) {
                        ToastHelper.displayInfo(message)
                    }
                })

    }

    /**
     * Only request 12345 with RESULT_OK is handled. A cancelled picker leaves the company's
     * ledgers unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode== Activity.RESULT_OK){
            if (requestCode==12345){

                // The picker returns ledger ids as one comma-separated string under "id". It is
                // stored whole in selectedLedgers and total, and split and trimmed into ledgers.
                // For example, "12, 15" becomes ["12","15"].
                var selectedLedgerIds=data?.getStringExtra("id")
                selectedCompanyItemDialogModels[companyPosition].selectedLedgers=selectedLedgerIds
                selectedCompanyItemDialogModels[companyPosition].ledgers=selectedLedgerIds!!.split(",").map { it.trim() }
                selectedCompanyItemDialogModels[companyPosition].total=selectedLedgerIds

                // Redraws the on-screen list from the updated model.
                selectedCompanyPermissionLedgerAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Every branch calls getPermission, so a view only needs to match one of the eleven switch
     * ids. A click from any other view does nothing.
     */
    private val onSwitchClickListener=object : View.OnClickListener{
        override fun onClick(v: View?) {
            when(v!!.id){
                R.id.switchSales->{
                    getPermission()
                }
                R.id.switchPurchase->{
                    getPermission()
                }
                R.id.switchCash->{
                    getPermission()
                }
                R.id.switchBank->{
                    getPermission()
                }
                R.id.switchReceipt->{
                    getPermission()
                }
                R.id.switchPayment->{
                    getPermission()
                }
                R.id.switchOSReceivable->{
                    getPermission()
                }
                R.id.switchOSPayable->{
                    getPermission()
                }
                R.id.switchTrialBalance->{
                    getPermission()
                }
                R.id.switchProfitAndLoss->{
                    getPermission()
                }
                R.id.switchBalanceSheet->{
                    getPermission()
                }
            }
        }

    }

    /**
     * Reads all eleven switches, not only the one clicked, writes them onto the current company's
     * model and then redraws the list.
     */
    private fun getPermission(){
        selectedCompanyItemDialogModels[companyPosition].isSales=findViewById<SwitchCompat>(R.id.switchSales).isChecked
        selectedCompanyItemDialogModels[companyPosition].isPurchase=findViewById<SwitchCompat>(R.id.switchPurchase).isChecked
        selectedCompanyItemDialogModels[companyPosition].isCash=findViewById<SwitchCompat>(R.id.switchCash).isChecked
        selectedCompanyItemDialogModels[companyPosition].isBank=findViewById<SwitchCompat>(R.id.switchBank).isChecked
        selectedCompanyItemDialogModels[companyPosition].isReceipt=findViewById<SwitchCompat>(R.id.switchReceipt).isChecked
        selectedCompanyItemDialogModels[companyPosition].isPayment=findViewById<SwitchCompat>(R.id.switchPayment).isChecked
        selectedCompanyItemDialogModels[companyPosition].isOSReceivable=findViewById<SwitchCompat>(R.id.switchOSReceivable).isChecked
        selectedCompanyItemDialogModels[companyPosition].isOSPayable=findViewById<SwitchCompat>(R.id.switchOSPayable).isChecked
        selectedCompanyItemDialogModels[companyPosition].isTrialBalance=findViewById<SwitchCompat>(R.id.switchTrialBalance).isChecked
        selectedCompanyItemDialogModels[companyPosition].isProfitAndLoss=findViewById<SwitchCompat>(R.id.switchProfitAndLoss).isChecked
        selectedCompanyItemDialogModels[companyPosition].isBalanceSheet=findViewById<SwitchCompat>(R.id.switchBalanceSheet).isChecked

        selectedCompanyPermissionLedgerAdapter.notifyDataSetChanged()
    }

    /**
     * The reverse of getPermission: writes the current company's flags onto the switches and
     * leaves the list untouched.
     */
    private fun setPermission(){

        findViewById<SwitchCompat>(R.id.switchSales).isChecked=selectedCompanyItemDialogModels[companyPosition].isSales
        findViewById<SwitchCompat>(R.id.switchPurchase).isChecked=selectedCompanyItemDialogModels[companyPosition].isPurchase
        findViewById<SwitchCompat>(R.id.switchCash).isChecked=selectedCompanyItemDialogModels[companyPosition].isCash
        findViewById<SwitchCompat>(R.id.switchBank).isChecked=selectedCompanyItemDialogModels[companyPosition].isBank
        findViewById<SwitchCompat>(R.id.switchReceipt).isChecked=selectedCompanyItemDialogModels[companyPosition].isReceipt
        findViewById<SwitchCompat>(R.id.switchPayment).isChecked=selectedCompanyItemDialogModels[companyPosition].isPayment
        findViewById<SwitchCompat>(R.id.switchOSReceivable).isChecked=selectedCompanyItemDialogModels[companyPosition].isOSReceivable
        findViewById<SwitchCompat>(R.id.switchOSPayable).isChecked=selectedCompanyItemDialogModels[companyPosition].isOSPayable
        findViewById<SwitchCompat>(R.id.switchTrialBalance).isChecked=selectedCompanyItemDialogModels[companyPosition].isTrialBalance
        findViewById<SwitchCompat>(R.id.switchProfitAndLoss).isChecked=selectedCompanyItemDialogModels[companyPosition].isProfitAndLoss
        findViewById<SwitchCompat>(R.id.switchBalanceSheet).isChecked=selectedCompanyItemDialogModels[companyPosition].isBalanceSheet
    }

    /**
     * Builds a new dialog and a new adapter over the full model list on every call. The dialog is
     * shown at once and closed by onSelectItemClickListener when an item is picked.
     */
    private fun selectCompany(){
        val builder = AlertDialog.Builder(this)
        val titleView=View.inflate(this,R.layout.dialog_title,null)
        titleView.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_company)
        builder.setCustomTitle(titleView)

        val dialogView = View.inflate(this, R.layout.dialog_list_with_search, null)
        dialogView.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filters on each change using the box's whole current text, not just the changed
                // part.
                selectedCompanyItemDialogAdapter.getFilter().filter(dialogView.findViewById<EditText>(R.id.etSearch).text.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        selectedCompanyItemDialogAdapter = SelectedCompanyItemAdapter(this, selectedCompanyItemDialogModels, onSelectItemClickListener)

        val linearLayoutManager = LinearLayoutManager(this)
        dialogView.findViewById<RecyclerView>(R.id.recyclerViewSearch).layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        dialogView.findViewById<RecyclerView>(R.id.recyclerViewSearch).addItemDecoration(dividerItemDecoration)
        dialogView.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter = selectedCompanyItemDialogAdapter

        builder.setView(dialogView)
        dialog = builder.create()
        dialog.show()
    }

    /**
     * Asks the server for all of the current company's ledgers with an empty search term, and
     * stores their ids as that company's ledgers.
     */
    private fun sendRequestAllLedger(){

        val jsonObject = com.google.gson.JsonObject()
        jsonObject.addProperty("userId",LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId",selectedCompanyItemDialogModels[companyPosition].itemId)
        jsonObject.addProperty("searchTerm","")

        ApiCallingHelper().callPostApi(this,
                WebLinks.getUrl("Ledgers/ledgersOwenerWiseWithoutPagination"),
                jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(result: String, message: String) {
                        try{
                            // Expects data.ledgerDetails to be an array of objects that each have
                            // a ledgerId. Any missing key or parse error is only logged, and the
                            // model keeps its old ledgers.
                            var jsonObject=JSONObject(result).getJSONObject("data")
                            var jsonArray=jsonObject.getJSONArray("ledgerDetails")

                            // Joins the ids with commas, adding a comma only before the second and
                            // later ids. For example, ids 12 and 15 give "12,15".
                            var ledgerId = StringBuilder()
                            for (i in 0 until jsonArray.length()){
                                if (ledgerId.isNotEmpty()) {
                                    ledgerId.append(",")
                                }
                                ledgerId.append(jsonArray.getJSONObject(i).getString("ledgerId"))
                            }

                            selectedCompanyItemDialogModels[companyPosition].total=ledgerId.toString()
                            // Empty entries are dropped, so an empty ledgerDetails array gives an
                            // empty list and checkValidation then rejects this company.
                            // selectedLedgers is left as it was, so SelectLedgerActivity still
                            // receives the earlier pick.
                            selectedCompanyItemDialogModels[companyPosition].ledgers=ledgerId.split(",").map { it.trim() }.filter { it.isNotEmpty() }


                            selectedCompanyPermissionLedgerAdapter.notifyDataSetChanged()
                        }catch (ex:Exception){
                            LogHelper.e(ex.message)
                        }
                    }

                    // A failed request changes nothing and shows no message.
                    override fun onFailure(message: String) {
                    }
                })
    }

}
