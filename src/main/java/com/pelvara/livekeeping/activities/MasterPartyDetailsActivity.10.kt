package com.pelvara.livekeeping.activities

import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject
import java.util.ArrayList
import java.util.Locale
import org.json.JSONObject

class MasterPartyDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {

    companion object {
        /**
         * Shared by every instance of this activity, so a value set by one screen is still there
         * when the next one opens. It reads -1 until setScreenStatus is called.
         */
        private var screenStatus = -1

        fun getScreenStatus(): Int {
            return screenStatus
        }

        fun setScreenStatus(status: Int) {
            screenStatus = status
        }
    }

    private var masterReservedName: String = ""
    private lateinit var selectModels: Array<String>

    private fun callGetLedgerVoucherType(){
        // Gives the lateinit array a value before the request, so reading it never throws; it
        // stays a single empty entry when the call fails or its response cannot be parsed.
        selectModels = arrayOf("")
        val body = JsonObject()
        // The request is scoped to the logged-in user's company.
        body.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // Sent as it stands; it is an empty string unless something sets it before this call.
        body.addProperty("masterReservedName",masterReservedName)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getLedgerVoucherType"), body, object : ApiCallingInterface {
            override fun onSuccess(responseObj: String, message: String) {
                try {
                    // A response without a "data" object or a "ledgerVoucherTypes" array throws
                    // here; the catch below only logs it, and onClickAddVoucher is then not
                    // called.
                    val resObj = JSONObject(responseObj).getJSONObject("data")
                    val ledgerVoucherJsonArray = resObj.getJSONArray("ledgerVoucherTypes")
                    val ledgerVoucherTypes : MutableList<String> = ArrayList()
                    for (i in 0 until ledgerVoucherJsonArray.length()) {
                        ledgerVoucherTypes.add(JsonHelper.getString(ledgerVoucherJsonArray.getJSONObject(i),"voucherType"))
                    }
                    // Admins get every known voucher type; other users only those they may write
                    val typesToInclude  = mutableListOf<String>()
                    // The result keeps the server's order, not the order of the checks below. A
                    // name the server sends twice is added twice. Names outside these ten are
                    // dropped even for admins.
                    for (i in 0 until ledgerVoucherTypes.size) {
                        if(ApplicationLoader.getInstance().admin) {
                            // Both sides go through lowercase, so the server may send any casing,
                            // such as "SALES ORDER", and still match.
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Contra".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Credit Note".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Debit Note".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Journal".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Payment".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Purchase".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Purchase Order".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Receipt".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Sales".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Sales Order".lowercase(Locale.getDefault())) {
                                typesToInclude.add(ledgerVoucherTypes[i])
                            }
                        }else{
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Contra".lowercase(Locale.getDefault())) {
                                // Each type needs both a name match and its own write flag; a type
                                // whose flag is false is left out without any message.
                                if (ApplicationLoader.getInstance().writeContra)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Credit Note".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeCreditNote)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Debit Note".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeDebitNote)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Journal".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeJournal)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Payment".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writePayment)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Purchase".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writePurchase)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Purchase Order".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writePurchaseOrder)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Receipt".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeReceipt)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Sales".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeSales)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                            if (ledgerVoucherTypes[i].lowercase(Locale.getDefault()) == "Sales Order".lowercase(Locale.getDefault())) {
                                if (ApplicationLoader.getInstance().writeSalesOrder)
                                    typesToInclude.add(ledgerVoucherTypes[i])
                            }
                        }
                    }
                    // With no matching types this is an empty array, and onClickAddVoucher is
                    // still called with it.
                    selectModels = Array(typesToInclude.size) { "" }
                    for (j in typesToInclude.indices) {
                        selectModels[j] = typesToInclude[j]
                    }
                    // Runs only after selectModels holds the filtered list, so whatever it opens
                    // sees the final types.
                    onClickAddVoucher()
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            // A failed request does nothing here: selectModels keeps its single empty entry and
            // onClickAddVoucher is not called.
            override fun onFailure(error: String) {

            }

        })
    }

}
