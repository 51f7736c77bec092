/*
 * Shows one payment or receipt voucher fetched from the server, and lets the user turn it into a
 * PDF to view, share or print. onCreate reads the voucher's guid, type and number from the
 * launching intent, binds two lists to their adapters and starts callVoucher. The success callback
 * of callVoucher fills those same lists, the header views and the gross total. shareReport posts
 * the guid to a second endpoint, converts the returned HTML to a file with Html2Pdf and then opens
 * showPdfOptionDialog. The lists are shared by reference with the adapters, so they are changed in
 * place and followed by notifyDataSetChanged.
 */
package com.pelvara.livekeeping.activities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PartyDetailVoucherPartyPaymentDetailsAdapter
import com.pelvara.livekeeping.adapters.PartyDetailVoucherPartySummaryAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PartyDetailVoucherPartyPaymentDetailsModel
import com.pelvara.livekeeping.models.PartyDetailVoucherPartySummaryModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_receipt_payment_voucher_details.*

import java.io.File
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements OnItemClickListener so it can pass itself as the listener of the payment-details
 * adapter.
 */
class ReceiptPaymentVoucherDetailsActivity : AppCompatActivity(), OnItemClickListener {
    /**
     * Assigned only inside the success callback of callVoucher, so reading it before a successful
     * response throws UninitializedPropertyAccessException.
     */
    lateinit var jsonObjectResponse: JSONObject
    private var guid: String = ""
    private var voucherType: String = ""
    private var voucherNumber: String = ""
    /**
     * Summed over every ledger entry whose name matches the party ledger, then shown in
     * tvGrossTotal.
     */
    private var grossTotalAmount = 0.0
    /**
     * Holds the most recent options dialog built by showPdfOptionDialog. Each call replaces the
     * reference.
     */
    private var dialog: AlertDialog? = null

    private lateinit var partyDetailVoucherPartySummaryAdapter: PartyDetailVoucherPartySummaryAdapter
    private lateinit var partyDetailVoucherPartyPaymentDetailsAdapter: PartyDetailVoucherPartyPaymentDetailsAdapter

    /**
     * Owned here and handed to the summary adapter by reference, so callVoucher must mutate this
     * same instance rather than reassign it.
     */
    private var partyDetailVoucherPartySummaryModels = ArrayList<PartyDetailVoucherPartySummaryModel>()
    private var partyDetailVoucherPartyPaymentDetailsModels = ArrayList<PartyDetailVoucherPartyPaymentDetailsModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt_payment_voucher_details)
        setSupportActionBar(toolbar)

        // All three extras are required. A missing key makes !! throw a NullPointerException while
        // onCreate is still running.
        guid = intent.getStringExtra("guid")!!
        voucherType = intent.getStringExtra("vouchersType")!!
        voucherNumber = intent.getStringExtra("voucherNumber")!!
        tvTitle.text = resources.getString(R.string.str_voucher_no_question, voucherNumber)
        // The left toolbar area and the system back key both end up in Utility.killActivity
        // through onBackPressed.
        llLeft.setOnClickListener { onBackPressed() }
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener { shareReport() }
        partyDetailVoucherPartySummaryAdapter = PartyDetailVoucherPartySummaryAdapter(this, partyDetailVoucherPartySummaryModels)
        recyclerViewSummary.isNestedScrollingEnabled = false
        recyclerViewSummary.layoutManager = LinearLayoutManager(this)
        recyclerViewSummary.adapter = partyDetailVoucherPartySummaryAdapter
        partyDetailVoucherPartyPaymentDetailsAdapter = PartyDetailVoucherPartyPaymentDetailsAdapter(this, partyDetailVoucherPartyPaymentDetailsModels, this)
        recyclerViewPaymentDetails.isNestedScrollingEnabled = false
        recyclerViewPaymentDetails.layoutManager = LinearLayoutManager(this)
        recyclerViewPaymentDetails.adapter = partyDetailVoucherPartyPaymentDetailsAdapter
        // The request is started only after both adapters are attached, because the callback
        // notifies them.
        callVoucher()
        // The success callback of callVoucher writes the computed total into this same view, so
        // whichever of the two writes runs last is what the user sees.
        tvGrossTotal.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    private fun shareReport() {
        // When checkPermissions returns false, nothing is sent. The retry comes from
        // onRequestPermissionsResult, which calls this method again once the helper reports
        // approval.
        if (PermissionHelper.getInstance(this).checkPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE"))) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            // The paid flag is sent as the string "1" or "0", not as a JSON boolean.
            jsonObject.addProperty("isPaid", (if (LoginHelper.getInstance().userData.isPaid) "1" else "0"))
            jsonObject.addProperty("guid", guid)
            jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFForVoucherDetailsForPaymentOrReceipts"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Below KitKat, only a dialog is shown and no PDF is produced.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            ToastHelper.displayDialog(this@ReceiptPaymentVoucherDetailsActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf))
                        } else {
                            // This shadows the request object: it is the "data" object of the
                            // response, holding "fileName" and "htmlString".
                            val jsonObject = JSONObject(response).getJSONObject("data")

                            // The loader is shown before the conversion starts. Each exit path
                            // (conversion success, conversion failure and the catch below)
                            // dismisses it.
                            LoadingHelper.getInstance().show(this@ReceiptPaymentVoucherDetailsActivity)
                            // The output location comes from the server-supplied file name, and
                            // this same path is later handed to the viewer, share and print
                            // options.
                            val pathAbsolute: String = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject,"fileName"))

                            val builder = Html2Pdf.Companion.Builder().context(this@ReceiptPaymentVoucherDetailsActivity).html(JsonHelper.getString(jsonObject,"htmlString"))
                                    .file(File(pathAbsolute)).build()
                            builder.convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                override fun onSuccess() {
                                    LoadingHelper.getInstance().dismiss()
                                    showPdfOptionDialog(pathAbsolute)
                                }

                                override fun onFailed() {
                                    LoadingHelper.getInstance().dismiss()
                                    ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                }
                            })
                        }

                    } catch (e: Exception) {
                        // This catches JSON parsing errors as well as errors from building the
                        // converter. The dismiss runs even if show was never reached.
                        LogHelper.e(e.message)
                        LoadingHelper.getInstance().dismiss()
                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // On a network or server failure, only the message is shown; no loader was
                    // shown on this path.
                    ToastHelper.displayInfo(errorMessage)
                }
            })
        }
    }

    fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        // Each item's index in this string array is the value of which below, so the branches
        // depend on the array's order.
        val animals = resources.getStringArray(R.array.group_of_sharepdf)

        builder.setItems(animals) { dialog, which ->
            when (which) {
                0 -> {
                    val intent = Intent(this, ShowPdfActivity::class.java)
                    // The path travels under the "ledgers" extra, which ShowPdfActivity reads as
                    // the file to open.
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, intent)
                }
                1 -> {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    // The file is shared as a content URI from the app's FileProvider under the
                    // authority in resources, so the provider must cover the PDF directory.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this, this.resources.getString(R.string.file_provider_authority),
                            File(filePath)))
                    sendIntent.type = "application/pdf"
                    // Assigning flags replaces any existing ones with read permission, and the
                    // next line adds the persistable grant on top.
                    sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    sendIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    this.startActivity(sendIntent)
                }
                2 -> {
                    // Takes the text after the last slash, for example "/storage/pdf/voucher.pdf"
                    // gives "voucher.pdf". A path with no slash gives index -1+1 = 0, so the whole
                    // path is used.
                    val fileName = filePath.substring(filePath.lastIndexOf("/")+1)
                    val printManager = this@ReceiptPaymentVoucherDetailsActivity
                            .getSystemService(Context.PRINT_SERVICE) as PrintManager

                    try {
                        val printAdapter = MyPdfAdpater(this@ReceiptPaymentVoucherDetailsActivity, filePath)
                        // The file name is used as the print job name.
                        printManager.print(fileName, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        // Print errors are only printed to the log; the user gets no message.
                        e.printStackTrace()
                    }
                }
                // Here dialog is the lambda's DialogInterface parameter, not the field, which it
                // shadows.
                3 -> dialog?.dismiss()
            }
        }
        dialog = builder.create()
        dialog?.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the approval callback is supplied, so a denial leaves the screen as it is.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    private fun callVoucher() {
        // Both lists are cleared before the request, so a repeated call does not stack rows. The
        // total field is not touched here.
        partyDetailVoucherPartySummaryModels.clear()
        partyDetailVoucherPartyPaymentDetailsModels.clear()
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)

        val jsonArray = JsonArray()
        // The single voucher type is wrapped in a one-element array under "vouchersType".
        jsonArray.add(voucherType)
        jsonObject.add("vouchersType", jsonArray)

        jsonObject.addProperty("voucherNumber", voucherNumber)
        jsonObject.addProperty("guid", guid)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/voucherDetailsForPaymentAndReceipts"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    // The content is made visible first, on success and on failure alike, so it
                    // appears even if parsing below throws.
                    svData.visibility = View.VISIBLE
                    jsonObjectResponse = JSONObject(response)
                    val jsonObjectData = jsonObjectResponse.getJSONObject("data")
                    val jsonObjectVoucherDetails = jsonObjectData.getJSONObject("voucherdetails")
                    val partyLedgerName = jsonObjectVoucherDetails.getString("partyLedgerName")
                    jsonObjectVoucherDetails.getString("parentType")
                    tvCompanyName.text = partyLedgerName
                    // Reformats a timestamp like "2020-04-05 10:15:00" to "05 Apr 20".
                    tvDate.text = DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yy",
                            jsonObjectVoucherDetails.getString("voucherDate"))
                    val reference = jsonObjectVoucherDetails.getString("reference")
                    // Without a reference, the line shows only the voucher type. Otherwise both go
                    // into the str_question_ref_question format.
                    if (reference.isEmpty()) {
                        tvRef.text = jsonObjectVoucherDetails.getString("voucherType")
                    } else {
                        tvRef.text = resources.getString(R.string.str_question_ref_question,
                                jsonObjectVoucherDetails.getString("voucherType"),
                                jsonObjectVoucherDetails.getString("reference"))
                    }

                    val jsonArrayLedgerEntries = jsonObjectVoucherDetails.getJSONArray("ledgerEntries")
                    var jsonArrayForBills = JSONArray()
                    var jsonObjectForPartyLedger = JSONObject()
                    var jsonArrayForBankDetails = JSONArray()
                    var jsonObjectForBank = JSONObject()
                    var ledgerNameBank = ""
                    // The party's own entry supplies the bills and the gross total; any other entry is the counter ledger
                    for (k in 0..(jsonArrayLedgerEntries.length() - 1)) {
                        val jsonObjectLedgerEntriesI = jsonArrayLedgerEntries.getJSONObject(k)
                        // After the loop ledgerNameBank holds the last non-party entry's ledger
                        // name, and every payment-details row below uses it as the paid-to name.
                        val ledgerName = jsonObjectLedgerEntriesI.getString("ledgerName")
                        // Matching is case-insensitive using the default locale, so "ABC Traders"
                        // and "abc traders" count as the party entry.
                        if (partyLedgerName.toLowerCase(Locale.getDefault()) == ledgerName.toLowerCase(Locale.getDefault())) {
                            jsonArrayForBills = jsonObjectLedgerEntriesI.getJSONArray("forBills")
                            grossTotalAmount += JsonHelper.getDouble(jsonObjectLedgerEntriesI,"amount")
                        } else {
                            ledgerNameBank = ledgerName
                            jsonObjectForPartyLedger = jsonObjectLedgerEntriesI
                        }

                        // Each pass overwrites this, so after the loop it is the last entry's
                        // forBankDetails, whether that entry is the party or not.
                        jsonArrayForBankDetails = jsonObjectLedgerEntriesI.getJSONArray("forBankDetails")
                        if (jsonArrayForBankDetails.length() == 0) {
                            // Keeps the last entry that has no bank details, which may be the
                            // party entry itself.
                            jsonObjectForBank = jsonObjectLedgerEntriesI
                        }
                    }

                    var billNames: String
                    var billAmounts: String

                    // With no bills on the party entry, a single summary row is built from the
                    // last non-party entry's name and amount.
                    if (jsonArrayForBills.length() == 0) {
                        billNames = JsonHelper.getString(jsonObjectForPartyLedger,"ledgerName")
                        billAmounts = JsonHelper.getString(jsonObjectForPartyLedger,"amount")
                        val pdfSummary = PartyDetailVoucherPartySummaryModel(billNames, "", billAmounts)
                        partyDetailVoucherPartySummaryModels.add(pdfSummary)
                    } else {
                        for (l in 0..(jsonArrayForBills.length() - 1)) {
                            val jsonObjectForBills = jsonArrayForBills.getJSONObject(l)
                            billNames = JsonHelper.getString(jsonObjectForBills,"billName")
                            // A bill with an empty name is listed as "On Account".
                            if (billNames.isEmpty()) {
                                billNames = "On Account"
                            }
                            billAmounts = JsonHelper.getString(jsonObjectForBills,"amount")

                            val pdfSummary = PartyDetailVoucherPartySummaryModel(billNames, "", billAmounts)
                            partyDetailVoucherPartySummaryModels.add(pdfSummary)
                        }
                    }

                    // For example, with entries [party −500 with bills, Cash 500 with empty
                    // forBankDetails], the array here is empty and one row is added: paid to Cash,
                    // amount from the Cash entry. If the last entry lists two bank documents
                    // instead, two rows follow, both under the same ledger name.
                    if (jsonArrayForBankDetails.length() == 0) {
                        val paymentPaidTo = ledgerNameBank
                        val amountBank = JsonHelper.getString(jsonObjectForBank,"amount")

                        val transactionType = JsonHelper.getString(jsonObjectForBank,"transactionType")
                        val date = JsonHelper.getString(jsonObjectForBank,"date")
                        val deliveryMode = JsonHelper.getString(jsonObjectForBank,"deliveryMode")
                        val pdfStock = PartyDetailVoucherPartyPaymentDetailsModel(paymentPaidTo, amountBank, transactionType, date, deliveryMode)
                        partyDetailVoucherPartyPaymentDetailsModels.add(pdfStock)
                    } else {
                        for (l1 in 0..(jsonArrayForBankDetails.length() - 1)) {
                            val jsonObjectforBankDetailsDocuments = jsonArrayForBankDetails.getJSONObject(l1)
                            val paymentPaidTo = ledgerNameBank
                            val amountBank = JsonHelper.getString(jsonObjectforBankDetailsDocuments,"amount")
                            val transactionType = JsonHelper.getString(jsonObjectforBankDetailsDocuments,"transactionType")
                            val date = JsonHelper.getString(jsonObjectforBankDetailsDocuments,"date")
                            val deliveryMode = JsonHelper.getString(jsonObjectforBankDetailsDocuments,"deliveryMode")
                            val pdfStock = PartyDetailVoucherPartyPaymentDetailsModel(paymentPaidTo, amountBank, transactionType, date, deliveryMode)
                            partyDetailVoucherPartyPaymentDetailsModels.add(pdfStock)
                        }
                    }

                    // Shows the accumulated total through the shared debit/credit formatter, for
                    // example −500 from the party entry in the case above.
                    tvGrossTotal.text = Utility.getAbsoluteAmountInFormatDebitCredit(grossTotalAmount)

                    partyDetailVoucherPartySummaryAdapter.notifyDataSetChanged()
                    partyDetailVoucherPartyPaymentDetailsAdapter.notifyDataSetChanged()

                } catch (e: Exception) {
                    // Required keys are read with getString, getJSONObject and getJSONArray, which
                    // throw when a key is absent. Such a failure is only logged, and the notify
                    // calls above it are skipped.
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {
                // The content is revealed here too, so the screen does not stay hidden after a
                // failed request.
                svData.visibility = View.VISIBLE
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    override fun onBackPressed() {
        // super.onBackPressed is not called. Closing the screen is left entirely to
        // Utility.killActivity.
        Utility.killActivity(this)
    }

    override fun onItemClick(position: Int) {

    }
}
