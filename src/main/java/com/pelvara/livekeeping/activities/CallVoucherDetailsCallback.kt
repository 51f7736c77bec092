/*
 * Loads a voucher-details API response into an UpdateCreatedVoucherActivity so the voucher can be
 * shown and edited. onSuccess reads the "data.voucherdetails" object and copies party, date,
 * number, GST and shipping, order and e-way bill fields onto the activity's fields and views. It
 * builds one item model per stock entry, with its taxes, and appends each to the application-wide
 * voucherUpdateItemModels list. It then walks the ledger entries, either adding extra ledger rows
 * or filling group names into matching tax models, so items must be parsed before ledger entries.
 * It ends by refreshing totals and adapters and, when editing is allowed, requesting ledger names.
 */
package com.pelvara.livekeeping.activities

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.AddVoucherItemNameTaxModel
import com.pelvara.livekeeping.models.LedgerVoucherMoreModel
import com.pelvara.livekeeping.models.VoucherAddItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Callback that writes everything it parses straight into the activity it was built with and keeps
 * no state of its own.
 */
internal class CallVoucherDetailsCallback(private val voucherActivity: UpdateCreatedVoucherActivity) : ApiCallingInterface {
    /**
     * A missing "data", "voucherdetails", "stockItemEntries", "taxes" or "ledgerEntries" makes
     * getJSONObject or getJSONArray throw JSONException, which leaves onSuccess partway through;
     * only the narration step catches exceptions.
     */
    @Throws(JSONException::class)
    override fun onSuccess(response: String, message: String) {
        val respObject = JSONObject(response).getJSONObject("data")
        val voucherObj = respObject.getJSONObject("voucherdetails")
        voucherActivity.partyId = JsonHelper.getString(voucherObj, "partyLedgerGuid")
        voucherActivity.partyName = JsonHelper.getString(voucherObj, "partyLedgerName")
        // The party watcher is taken off before setText and put back after it, so filling the
        // field here does not fire autoPartyTextWatcher.
        voucherActivity.findViewById<AutoCompleteTextView>(R.id.actPartyName)
            .removeTextChangedListener(voucherActivity.autoPartyTextWatcher)
        voucherActivity.findViewById<AutoCompleteTextView>(R.id.actPartyName).setText(voucherActivity.partyName)
        voucherActivity.findViewById<AutoCompleteTextView>(R.id.actPartyName)
            .addTextChangedListener(voucherActivity.autoPartyTextWatcher)
        // voucherDate is shown as received, while the shipping, order and bill dates further down
        // go through DateHelper.getFormattedDate.
        voucherActivity.findViewById<EditText>(R.id.etDate)
            .setText(JsonHelper.getString(voucherObj, "voucherDate").toString())
        voucherActivity.parentType = JsonHelper.getString(voucherObj, "parentType")
        voucherActivity.findViewById<EditText>(R.id.etVoucherNumber)
            .setText(JsonHelper.getString(voucherObj, "voucherNumber"))
        voucherActivity.voucherType = JsonHelper.getString(voucherObj, "voucherType")
        voucherActivity.partyNameGroup = JsonHelper.getString(voucherObj, "ledgerGroup")
        voucherActivity.partyNameGroupParent = JsonHelper.getString(voucherObj, "ledgerGroupParent")
        voucherActivity.partyNameGST = JsonHelper.getString(voucherObj, "conSigneegstin")
        voucherActivity.partyNameAddress = JsonHelper.getString(voucherObj, "basicSenderAddress")
        voucherActivity.partyGSTIN = JsonHelper.getString(voucherObj, "partygstIn")
        // The title changes only when the launching intent has a "status" extra. The parentType
        // text set first is replaced in both branches, so the title ends as "Sales Invoice" when
        // parentType equals "Sales" ignoring case, and as "Purchase Invoice" for any other value,
        // such as "Credit Note".
        if (voucherActivity.intent.hasExtra("status")) {
            voucherActivity.findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = voucherActivity.parentType
            if (voucherActivity.parentType.lowercase(Locale.getDefault())
                == "Sales".lowercase(Locale.getDefault())
            ) {
                voucherActivity.findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = "Sales Invoice"
            } else {
                voucherActivity.findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = "Purchase Invoice"
            }
        }

        // Sets isGujaratGSTNumber. It is 0 when the company number is empty or "-". Otherwise it is
        // 2 when the client GST number is empty or "-", else it compares the first two characters.
        // For example, company "12AB…" with client "12CD…" gives 2, and client "34CD…" gives 1. A
        // client number of one character throws in substring.
        run {
            val gstNumber = JsonHelper.getString(voucherObj, "clientGSTNo").trim()
            val companyGSTNumber = LoginHelper.getInstance().userData.companyGSTNumber
            if ((companyGSTNumber
                    .trim().isNotEmpty() && companyGSTNumber
                    .trim() != "-") && (gstNumber
                    .isEmpty() || gstNumber == "-")
            ) voucherActivity.isGujaratGSTNumber = 2
            else if (companyGSTNumber.trim().isEmpty()) voucherActivity.isGujaratGSTNumber =
                0 else if (companyGSTNumber
                    .trim() == "-" || gstNumber.isEmpty() || gstNumber == "-"
            ) voucherActivity.isGujaratGSTNumber = 0 else {
                // The first two characters of a GSTIN are the state code
                if (companyGSTNumber.startsWith(gstNumber.substring(0, 2))) voucherActivity.isGujaratGSTNumber =
                    2 else voucherActivity.isGujaratGSTNumber = 1
            }
        }
        // Logs the chosen isGujaratGSTNumber value through LogHelper.e.
        LogHelper.e("gst calc " + voucherActivity.isGujaratGSTNumber)
        voucherActivity.voucherReservedName = JsonHelper.getString(voucherObj, "voucherReservedName")
        // Only the text after the first "-----" goes into the comment field; for example "Auto
        // note-----Paid in cash" gives "Paid in cash". Without the separator the field is left as
        // it is. If anything throws, the whole narration is put in the field instead.
        try {
            val comment = JsonHelper.getString(voucherObj, "narration")
                .split("-----", limit = 2)
            if (comment.size > 1) {
                voucherActivity.findViewById<EditText>(R.id.etNarrationComment).setText(comment[1].trim())
            }
        } catch (e: Exception) {
            voucherActivity.findViewById<EditText>(R.id.etNarrationComment).setText(
                JsonHelper.getString(
                    voucherObj,
                    "narration"
                )
            )
            LogHelper.e(e.message)
        }

        // Each stock entry overwrites ledgerGuid, ledgerName and the actLedgerName text, so after
        // the loop the last entry's ledger remains. An empty array leaves them unchanged. The
        // items are appended to voucherUpdateItemModels, which is not cleared here.
        val stockItemEntriesArray = voucherObj.getJSONArray("stockItemEntries")
        for (i in 0 until stockItemEntriesArray.length()) {
            val stockItemEntriesObj = stockItemEntriesArray.getJSONObject(i)
            voucherActivity.ledgerGuid = JsonHelper.getString(stockItemEntriesObj, "ledgerGuid")
            voucherActivity.ledgerName =
                JsonHelper.getString(stockItemEntriesObj, "ledgerName")
            // As with the party field, autoTextWatcher is detached around setText so that filling
            // the ledger name here does not fire it.
            voucherActivity.findViewById<AutoCompleteTextView>(R.id.actLedgerName)
                .removeTextChangedListener(voucherActivity.autoTextWatcher)
            voucherActivity.findViewById<AutoCompleteTextView>(R.id.actLedgerName).setText(voucherActivity.ledgerName)
            voucherActivity.findViewById<AutoCompleteTextView>(R.id.actLedgerName)
                .addTextChangedListener(voucherActivity.autoTextWatcher)
            val stockItemName = JsonHelper.getString(stockItemEntriesObj, "stockItemName")
            val qty = JsonHelper.getString(stockItemEntriesObj, "qty")
            // "rate" is split on "/". For example, "250.00/Nos" gives rate "250.00" here and
            // rateUnit "Nos" below. Without a "/", rateUnit is empty.
            val rate =
                JsonHelper.getString(stockItemEntriesObj, "rate").split("/")[0]
            val discount = JsonHelper.getString(stockItemEntriesObj, "discount")
            val amount = JsonHelper.getString(stockItemEntriesObj, "amount")
            // Every "&" is removed from the stock group and category, so "Paints & Dyes" becomes
            // "Paints  Dyes".
            val stockGroup = JsonHelper.getString(
                stockItemEntriesObj,
                "stockGroup"
            ).replace("&", "")
            val stockCategory = JsonHelper.getString(
                stockItemEntriesObj,
                "stockCategory"
            ).replace("&", "")
            // Only the part after the first "/" is kept, so "250/Nos/Box" gives rateUnit "Nos".
            val rateUnit = JsonHelper.getString(stockItemEntriesObj, "rate").split("/").getOrElse(1) { "" }
            val vatTaxRate = JsonHelper.getString(stockItemEntriesObj, "vatTaxRate")
            val hsnCode = JsonHelper.getString(stockItemEntriesObj, "hsnCode")
            val godownName = JsonHelper.getString(stockItemEntriesObj, "godownName")
            // The constructor gets this empty list; the list filled in the tax loop replaces it at
            // addVoucherItemNameTaxModels after the loop.
            val addVoucherItemNameTaxModelHashMap =
                ArrayList<AddVoucherItemNameTaxModel>()
            val stockItemGuid = JsonHelper.getString(stockItemEntriesObj, "stockItemGuid")
            val descriptions = JsonHelper.getString(stockItemEntriesObj, "descriptions")
            val voucherAddItemModel = VoucherAddItemModel(
                stockItemName,
                qty,
                rate,
                discount,
                amount,
                stockGroup,
                stockCategory,
                rateUnit,
                vatTaxRate,
                hsnCode,
                godownName,
                addVoucherItemNameTaxModelHashMap,
                stockItemGuid,
                descriptions
            )
            val taxArray = stockItemEntriesObj.getJSONArray("taxes")
            val addVoucherItemNameTaxModelArrayList =
                ArrayList<AddVoucherItemNameTaxModel>()
            for (j in 0 until taxArray.length()) {
                val taxObj = taxArray.getJSONObject(j)
                val taxName = JsonHelper.getString(taxObj, "name")
                // ratePer is read as a Double and turned into text, so a rate of 9 is stored as
                // "9.0".
                val taxRate = JsonHelper.getDouble(taxObj, "ratePer").toString()
                val taxLedgerName = JsonHelper.getString(taxObj, "ledgerName")
                val taxLedgerGuid = JsonHelper.getString(taxObj, "ledgerGuid")
                // True only when isStockItemMoreLedger is exactly 1; any other value gives false.
                val isStockItemMoreLeader =
                    JsonHelper.getInt(taxObj, "isStockItemMoreLedger") == 1
                val addVoucherItemNameTaxModel = AddVoucherItemNameTaxModel(
                    taxName,
                    taxRate,
                    0.0,
                    taxLedgerName,
                    "",
                    "",
                    false,
                    taxLedgerGuid,
                    isStockItemMoreLeader
                )
                if (taxObj.has("amount") && JsonHelper.getString(taxObj, "amount").isNotEmpty()) addVoucherItemNameTaxModel.amount =
                    Utility.getAbsoluteValue(JsonHelper.getString(taxObj, "amount").toDouble())
                addVoucherItemNameTaxModelArrayList.add(addVoucherItemNameTaxModel)
            }
            voucherAddItemModel.addVoucherItemNameTaxModels = addVoucherItemNameTaxModelArrayList
            // Each finished item is added to the application-wide list that the ledger loop below
            // searches by tax guid.
            ApplicationLoader.getInstance().voucherUpdateItemModels.add(voucherAddItemModel)
        }
        val ledgerEntriesArray = voucherObj.getJSONArray("ledgerEntries")
        // The extra-ledger rows are cleared before refilling, so the same response loaded twice
        // does not duplicate them.
        voucherActivity.ledgerVoucherMoreModels.clear()
        for (i in 0 until ledgerEntriesArray.length()) {
            val ledgerEntriesObj = ledgerEntriesArray.getJSONObject(i)
            // Only the string "1" marks an extra ledger row; any other value, including a missing
            // key, goes to the else branch.
            if (JsonHelper.getString(ledgerEntriesObj, "isMoreLedgerField") == "1") {
                val ledgerName = JsonHelper.getString(ledgerEntriesObj, "ledgerName")
                val ledgerParent = JsonHelper.getString(ledgerEntriesObj, "ledgerGroup")
                val ledgerParentParent =
                    JsonHelper.getString(ledgerEntriesObj, "ledgerGroupParent")
                // The row keeps the amount as returned by Utility.getAbsoluteValue, while the sign
                // is read separately from the raw string below to choose Debit or Credit; the
                // "Debit" passed here is replaced there.
                val amount = Utility.getAbsoluteValue(
                    JsonHelper.getString(
                        ledgerEntriesObj,
                        "amount"
                    )
                )
                val lGuid = JsonHelper.getString(ledgerEntriesObj, "ledgerGuid")
                val ledgerVoucherMoreModel = LedgerVoucherMoreModel(
                    ledgerName,
                    ledgerParent,
                    ledgerParentParent,
                    "Debit",
                    amount,
                    lGuid
                )
                val amountDouble = JsonHelper.getString(ledgerEntriesObj, "amount").toDouble()

                // For Purchase (ignoring case), a negative amount means Credit and zero or more
                // means Debit; every other parentType reverses this. For example, -100 gives
                // Credit on a purchase and Debit on a sale.
                if (voucherActivity.parentType.lowercase(Locale.getDefault()) == "Purchase"
                        .lowercase(Locale.getDefault())
                ) {
                    if (amountDouble < 0) ledgerVoucherMoreModel.debitCredit =
                        "Credit" else ledgerVoucherMoreModel.debitCredit = "Debit"
                } else {
                    if (amountDouble < 0) ledgerVoucherMoreModel.debitCredit =
                        "Debit" else ledgerVoucherMoreModel.debitCredit = "Credit"
                }

                voucherActivity.ledgerVoucherMoreModels.add(ledgerVoucherMoreModel)
                // The adapter is notified once for each added row, not once after the loop.
                voucherActivity.ledgerVoucherMoreAdapter.notifyDataSetChanged()
            } else {
                // Every tax model in every item whose guid equals this entry's ledgerGuid gets the
                // entry's group and group parent. Several matches are all updated, and no match
                // changes nothing.
                for (j in 0 until ApplicationLoader.getInstance().voucherUpdateItemModels.size) {
                    val voucherAddItemModel =
                        ApplicationLoader.getInstance().voucherUpdateItemModels[j]
                    for (k in 0 until voucherAddItemModel.addVoucherItemNameTaxModels.size) {
                        val addVoucherItemNameTaxModel =
                            voucherAddItemModel.addVoucherItemNameTaxModels[k]
                        if (addVoucherItemNameTaxModel.guid == JsonHelper.getString(
                                ledgerEntriesObj,
                                "ledgerGuid"
                            )
                        ) {
                            addVoucherItemNameTaxModel.parent =
                                JsonHelper.getString(ledgerEntriesObj, "ledgerGroup")
                            addVoucherItemNameTaxModel.parentGroup =
                                JsonHelper.getString(ledgerEntriesObj, "ledgerGroupParent")
                        }
                    }
                }

            }
        }
        // Only the first delivery note is read; a missing key or an empty array keeps the
        // activity's previous values.
        if (voucherObj.has("invoiceDelNotes")) {
            val invoiceDelArray = voucherObj.getJSONArray("invoiceDelNotes")
            if (invoiceDelArray.length() > 0) {
                val invoiceDelObj = invoiceDelArray.getJSONObject(0)
                voucherActivity.basicShipDeliveryNote =
                    JsonHelper.getString(invoiceDelObj, "basicShipDeliveryNote")
                // Shipping, order and bill dates are passed to DateHelper.getFormattedDate with
                // the patterns "dd MMM yy" and "yyyy-MM-dd".
                voucherActivity.basicShipDate = DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    JsonHelper.getString(invoiceDelObj, "basicShippingDate")
                )
            }
        }
        voucherActivity.basicShipDocumentNo =
            JsonHelper.getString(voucherObj, "basicShipDocumentNo")
        voucherActivity.basicShipedBy = JsonHelper.getString(voucherObj, "basicShipedBy")
        voucherActivity.basicFinalDestination =
            JsonHelper.getString(voucherObj, "basicFinalDestination")
        voucherActivity.billOfLadingNo = JsonHelper.getString(voucherObj, "billOfLadingNo")
        voucherActivity.basicShipVesselNo =
            JsonHelper.getString(voucherObj, "basicShipVesselNo")
        // This order date from the voucher is replaced below whenever invoiceOrders has at least
        // one entry.
        voucherActivity.basicOrderDate = DateHelper.getFormattedDate(
            "dd MMM yy",
            "yyyy-MM-dd",
            JsonHelper.getString(voucherObj, "basicOrderDate")
        )
        voucherActivity.basicDateTimeOfInvoice =
            DateHelper.getFormattedDate(
                "dd MMM yy",
                "yyyy-MM-dd",
                JsonHelper.getString(voucherObj, "basicDateTimeOfInvoice")
            )
        // The array is named invoiceDelArray but holds invoiceOrders; only its first entry is
        // read, for the purchase order number and order date.
        if (voucherObj.has("invoiceOrders")) {
            val invoiceDelArray = voucherObj.getJSONArray("invoiceOrders")
            if (invoiceDelArray.length() > 0) {
                val invoiceDelObj = invoiceDelArray.getJSONObject(0)
                voucherActivity.basicPurchaseOrderNo =
                    JsonHelper.getString(invoiceDelObj, "basicPurchaseOrderNo")
                voucherActivity.basicOrderDate = DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    JsonHelper.getString(invoiceDelObj, "basicOrderDate")
                )
            }
        }
        // The due date is stored exactly as received, without DateHelper conversion.
        voucherActivity.basicDueDateOfPayment =
            JsonHelper.getString(voucherObj, "basicDueDateOfPymt")
        voucherActivity.basicOrderRef = JsonHelper.getString(voucherObj, "basicOrderRef")
        voucherActivity.basicOrderTerms = JsonHelper.getString(voucherObj, "basicOrderTerms")
        // Only the first e-way bill entry is read, for its number and date; a missing key or an
        // empty array keeps previous values.
        if (voucherObj.has("eWayBillDetails")) {
            val ewayBillArray = voucherObj.getJSONArray("eWayBillDetails")
            if (ewayBillArray.length() > 0) {
                val ewayBillObj = ewayBillArray.getJSONObject(0)
                voucherActivity.billNumber = JsonHelper.getString(ewayBillObj, "billNumber")
                voucherActivity.billDate = DateHelper.getFormattedDate(
                    "dd MMM yy",
                    "yyyy-MM-dd",
                    JsonHelper.getString(ewayBillObj, "billDate")
                )
            }
        }
        // Logs all shipping, order and bill fields joined by commas through LogHelper.e.
        LogHelper.e(
            voucherActivity.basicShipDate + "," +
                    voucherActivity.basicShipDeliveryNote + "," +
                    voucherActivity.basicShipDocumentNo + "," +
                    voucherActivity.basicShipedBy + "," +
                    voucherActivity.basicFinalDestination + "," +
                    voucherActivity.billOfLadingNo + "," +
                    voucherActivity.basicShipVesselNo + "," +
                    voucherActivity.basicOrderDate + "," +
                    voucherActivity.basicDateTimeOfInvoice + "," +
                    voucherActivity.basicPurchaseOrderNo + "," +
                    voucherActivity.basicDueDateOfPayment + "," +
                    voucherActivity.basicOrderRef + "," +
                    voucherActivity.basicOrderTerms + "," +
                    voucherActivity.billDate + "," +
                    voucherActivity.billNumber
        )
        // The check is case-sensitive and uses voucherReservedName, unlike the title check above,
        // which uses parentType and ignores case. Only an exact "Sales" shows advanced settings
        // and sets their click listener.
        if (voucherActivity.voucherReservedName == "Sales") {
            voucherActivity.findViewById<TextView>(R.id.tvAdvancedSettings).visibility = View.VISIBLE
            voucherActivity.findViewById<TextView>(R.id.tvAdvancedSettings).setOnClickListener(
                VoucherDetailsClickListener(voucherActivity)
            )
        } else {
            voucherActivity.findViewById<TextView>(R.id.tvAdvancedSettings).visibility = View.GONE
        }
        // Totals and the item list are refreshed only after all items, taxes and ledger rows are
        // loaded. Ledger names are requested only when isCanEdited returns true.
        voucherActivity.loadTotalAmount()
        voucherActivity.voucherAddItemAdapter.notifyDataSetChanged()
        if (voucherActivity.isCanEdited()) {
            voucherActivity.callLedgerNames()
        }
    }

    /**
     * Failures are ignored, so the screen keeps whatever it showed before and nothing is logged.
     */
    override fun onFailure(errorMessage: String) {}
}
