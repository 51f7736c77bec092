package com.pelvara.livekeeping.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.LedgerVoucherDialogAdapter
import com.pelvara.livekeeping.adapters.PartyDetailsDialogAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnLedgerVoucherItemClickListener
import com.pelvara.livekeeping.models.LedgerVoucherModel
import com.pelvara.livekeeping.models.PartyDetailsModel
import com.pelvara.livekeeping.models.PartyDetailsPurchasedModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

// This file shows the last part of MasterPartyDetailsActivity. It covers the
// voucher-type and party-detail dialogs, the address lookup helpers, back-press
// handling, and the companion object that holds the screen status.
//
// Members declared in other parts of the class that this part uses:
//   private lateinit var partyDetailPurchasedAdapter: PartyDetailPurchasedAdapter
class MasterPartyDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {

    lateinit var currentLocation : Location
    private var latitude = 0.0
    private var longitude = 0.0

    var isLoading = false
    private var partyDetailsPurchasedModels = ArrayList<PartyDetailsPurchasedModel>()
    private var ledgerId = ""
    private var partyLedgerName = ""


    private lateinit var partyDetailsDialogAdapter: PartyDetailsDialogAdapter
    private var partyDetailsModels = ArrayList<PartyDetailsModel>()


    /**
     * Held in the companion object, so one value is shared by every instance and outlives a
     * finished activity while the process lives. It starts at 0.
     */
    companion object {
        var screenStatus = 0
    }


    private lateinit var voucherTypesDialogAdapter: LedgerVoucherDialogAdapter
    private lateinit var dialogSelectVoucher: AlertDialog
    private var voucherTypesModels = ArrayList<LedgerVoucherModel>()


    /**
     * type is sent as "voucherType" and also forwarded as the "type" extra to the screen opened
     * from the dialog.
     */
    private fun onCallGetVoucherTypes(type: String) {
        // The list is cleared first so that repeated requests do not append to it. The dialog
        // adapter is handed this same list.
        voucherTypesModels.clear()
        val body = JsonObject()
        body.addProperty("userId", LoginHelper.getInstance().userData.userId)
        body.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        body.addProperty("searchTerm", "")
        body.addProperty("voucherType", type)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getVoucherTypes"), body, object : ApiCallingInterface{
            override fun onSuccess(response: String, message: String) {
               try {
                   val jsonObject = JSONObject(response)
                   val obj = jsonObject.getJSONObject("data")
                   // voucherNumber is read once per request and passed unchanged as the
                   // "voucherNumber" extra to whichever screen opens.
                   val number = obj.getString("voucherNumber")
                   val jsonArrayBank = obj.getJSONArray("voucherTypes")
                   val countBank = jsonArrayBank.length()
                   for (k in 0 until countBank) {
                       val parent = jsonArrayBank.getJSONObject(k).getString("parent")
                       val name = jsonArrayBank.getJSONObject(k).getString("voucherTypeName")
                       val models = LedgerVoucherModel(parent, name)
                       voucherTypesModels.add(models)
                   }

                   // The dialog opens only after the whole response parses. If a key is missing,
                   // the exception is only logged, and no dialog or message appears.
                   openVoucherTypesDialog(type, number)
               } catch (e : java.lang.Exception) {
                   LogHelper.e(e.message)
               }

            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }

        })

    }

    /**
     * Shows the voucher types loaded into voucherTypesModels. Tapping one launches the matching
     * create screen with the party's ledger name and id.
     */
    private fun openVoucherTypesDialog(type: String, number : String) {
        val alert = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val titleView = inflater.inflate(R.layout.dialog_title, null)
        titleView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.str_select_voucher_type)
        alert.setCustomTitle(titleView)
        val view = inflater.inflate(R.layout.dialog_list_without_search, null)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        voucherTypesDialogAdapter = LedgerVoucherDialogAdapter(this, voucherTypesModels, object : OnLedgerVoucherItemClickListener{
            override fun onItemClick(model: LedgerVoucherModel) {
                dialogSelectVoucher.dismiss()
                // These are stored before any screen is launched, so they hold the tapped item
                // whichever branch runs.
                ApplicationLoader.getInstance().voucherTypeName = model.ledgerName
                ApplicationLoader.getInstance().voucherParent = model.id

                // The screen that opens depends only on ApplicationLoader.parent, not on the
                // tapped item or on type. If parent matches none of the names below, the dialog
                // closes and nothing opens.
                if (ApplicationLoader.getInstance().parent == "Sales Accounts") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateVoucherActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                } else if (ApplicationLoader.getInstance().parent == "Purchase Accounts") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateVoucherActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }

                // This check runs after the Sales and Purchase Accounts checks above, so rewriting
                // parent here opens only CreateOrderActivity on this click. If it ran first, an
                // order selection would also open CreateVoucherActivity. The rewritten parent
                // stays in ApplicationLoader after this screen.
                if (ApplicationLoader.getInstance().parent == "Sales Order" || ApplicationLoader.getInstance().parent == "Purchase Order") {
                    if (ApplicationLoader.getInstance().parent == "Sales Order") {
                        ApplicationLoader.getInstance().parent = "Sales Accounts"
                    }
                    if (ApplicationLoader.getInstance().parent == "Purchase Order") {
                        ApplicationLoader.getInstance().parent = "Purchase Accounts"
                    }
                    Utility.callActivity(this@MasterPartyDetailsActivity, CreateOrderActivity::class.java,
                    "ledgerName", partyLedgerName,
                    "ledgerId", ledgerId,
                    "type", type,
                    "voucherNumber", number)
                }

                if (ApplicationLoader.getInstance().parent == "Receipt") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateReceiptPaymentActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                } else if (ApplicationLoader.getInstance().parent == "Payment") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateReceiptPaymentActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }

                if (ApplicationLoader.getInstance().parent == "Journal") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateJournalActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }
                if (ApplicationLoader.getInstance().parent == "Contra") {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateContraActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }
                if (ApplicationLoader.getInstance().parent == "Credit Note" || ApplicationLoader.getInstance()
                        .parent == "Debit Note"
                ) {
                    Utility.callActivity(
                        this@MasterPartyDetailsActivity,
                        CreateCreditNoteDebitNoteActivity::class.java,
                        "ledgerName", partyLedgerName,
                        "ledgerId", ledgerId,
                        "type", type,
                        "voucherNumber", number
                    )
                }

            }

        })

        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = voucherTypesDialogAdapter
        alert.setView(view)
        // dialogSelectVoucher must be assigned before any item can be tapped, because the click
        // handler dismisses it through this lateinit field.
        dialogSelectVoucher = alert.create()
        dialogSelectVoucher.show()
    }

    private fun onClickPartyInfo() {
        // Details are fetched once and then reused. Later taps open the dialog from the stored
        // list without a new request.
        if (partyDetailsModels.isNotEmpty()) {
            openDialogPartyDetails()
        } else {
            callGetPartyDetails()
        }
    }

    private fun callGetPartyDetails() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("ledgerName", partyLedgerName)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("LedgerDetails/getPartyInformation"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // A successful details response also empties the purchased list, refreshes its
                    // adapter and clears isLoading.
                    partyDetailsPurchasedModels.clear()
                    partyDetailPurchasedAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jsonObject1 = JSONObject(response)
                    val obj = jsonObject1.getJSONObject("data")
                    val jsonArray = obj.getJSONArray("ledgerDetails")
                    partyDetailsModels.clear()
                    for (i in 0 until jsonArray.length()) {
                        val mObj = jsonArray.getJSONObject(i)
                        val title = JsonHelper.getString(mObj, "title")
                        val value = JsonHelper.getString(mObj, "value")
                        val model = PartyDetailsModel(title, value)
                        // Raw keys are turned into display labels. "GST" stays as it is, and
                        // unknown titles are shown as received.
                        when (model.title) {
                            "address" -> model.title = "Address"
                            "parent" -> model.title = "Parent"
                            "GST" -> model.title = "GST"
                            "ledgerName" -> model.title = "Ledger Name"
                        }
                        partyDetailsModels.add(model)
                    }
                    openDialogPartyDetails()
                }

                override fun onFailure(errorMessage: String) {

                }

            })
    }


    private fun openDialogPartyDetails() {
        val dialog = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(R.layout.dialog_party_details))
            .setExpanded(false)
            .create()

        // Shares all party details as plain text
        dialog.holderView.findViewById<LinearLayout>(R.id.llRightDialog).setOnClickListener {

            // Each entry becomes "Title: value" followed by a blank line. For example, two entries
            // give "Address: A\n\nGST: B\n\n".
            val sb = StringBuilder()

            for (i in partyDetailsModels.indices) {
                sb.append(partyDetailsModels[i].title + ": " + partyDetailsModels[i].value + "\n\n")
            }
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString())
            startActivity(shareIntent)

        }

        dialog.holderView.findViewById<RecyclerView>(R.id.recyclerViewDialog).layoutManager = LinearLayoutManager(this)
        // A new adapter is built each time the dialog opens, over the same partyDetailsModels
        // list.
        partyDetailsDialogAdapter = PartyDetailsDialogAdapter(this, partyDetailsModels)
        dialog.holderView.findViewById<RecyclerView>(R.id.recyclerViewDialog).adapter = partyDetailsDialogAdapter
        dialog.show()
    }

    fun getGeocoderAddress(context: Context): List<Address>? {
        if (currentLocation != null) {
            // Locale.ENGLISH makes the returned address text English whatever the device locale
            // is.
            val geoCoder = Geocoder(context, Locale.ENGLISH)
            try {
                // Only one result is requested. The lookup uses the latitude and longitude fields,
                // which start at 0.0. An IOException from the geocoder makes this method return
                // null.
                return geoCoder.getFromLocation(latitude, longitude, 1)
            } catch (e: IOException) {
            }

        }
        return null
    }

    /**
     * Returns the first address line of the first result. Returns null when the lookup returns
     * null or an empty list.
     */
    fun getAddressLine(context: Context): String? {
        val addresses = getGeocoderAddress(context)
        return if (addresses != null && addresses.size > 0) {
            val address = addresses[0]
            address.getAddressLine(0)
        } else null

    }

    /**
     * Back closes an open search first. Only when search is already closed does it finish this
     * screen with RESULT_OK.
     */
    override fun onBackPressed() {

            val searchingView = findViewById<SearchingViewTwo>(R.id.searchingView)
            if (!searchingView.isSearchOpen()) {
                setResult(Activity.RESULT_OK)
                Utility.killActivity(this)
            } else searchingView.closeSearch()

    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }
}
