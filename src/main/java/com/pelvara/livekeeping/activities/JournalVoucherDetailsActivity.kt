/*
 * Shows one journal or contra voucher fetched from the server and lets the user turn it into a PDF
 * to view, share or print. onCreate reads the guid, voucher type and voucher number from the
 * intent, wires the toolbar and ledger list, then calls callVoucher, which posts those identifiers
 * and fills the ledger list from the reply. The share button runs shareReport, which asks the
 * server for the voucher as HTML, converts it to a PDF file with Html2Pdf and then opens
 * showPdfOptionDialog on that file. The adapter and the activity hold the same ArrayList, so rows
 * change only by mutating that list and then calling notifyDataSetChanged. When storage
 * permissions are granted after a request, onRequestPermissionsResult re-runs shareReport.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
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
import com.pelvara.livekeeping.adapters.JournalVoucherDetailLedgerAdapter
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
import com.pelvara.livekeeping.models.JournalVoucherLedgerModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonObject
import java.io.File
import kotlinx.android.synthetic.main.activity_journal_voucher_details.*
import org.json.JSONObject

class JournalVoucherDetailsActivity : AppCompatActivity(), OnItemClickListener {
    /**
     * Holds the most recently built PDF options dialog; showPdfOptionDialog replaces it each time
     * it runs.
     */
    private var dialog: AlertDialog? = null

    /**
     * Assigned only in callVoucher's success callback, so reading it before a reply has arrived
     * throws UninitializedPropertyAccessException.
     */
    lateinit var jsonObjectResponse: JSONObject
    /**
     * These three identifiers come from intent extras in onCreate and are sent in the request
     * bodies; guid is used both for loading the voucher and for fetching its PDF.
     */
    private var guid: String = ""
    private var voucherType: String = ""
    private var voucherNumber: String = ""

    /**
     * The adapter is given this exact list instance, so it must be cleared and refilled in place
     * rather than reassigned.
     */
    private var journalVoucherLedgerModels: ArrayList<JournalVoucherLedgerModel> = ArrayList()
    private lateinit var journalVoucherDetailLedgerAdapter: JournalVoucherDetailLedgerAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journal_voucher_details)

        setSupportActionBar(findViewById(R.id.toolbar))


        // Each extra is force-unwrapped, so starting this screen without "guid", "vouchersType" or
        // "voucherNumber" throws a NullPointerException here.
        guid = intent.getStringExtra("guid")!!
        voucherType = intent.getStringExtra("vouchersType")!!
        voucherNumber = intent.getStringExtra("voucherNumber")!!

        // The title text is later reused as the "name" extra when opening ShowPdfActivity.
        tvTitle.text = resources.getString(
            R.string.str_voucher_no_question, voucherNumber
        )


        llLeft.setOnClickListener { onBackPressed() }
        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener { shareReport() }

        // The adapter must be created before callVoucher runs, because callVoucher notifies it
        // straight away.
        journalVoucherDetailLedgerAdapter =
            JournalVoucherDetailLedgerAdapter(this, journalVoucherLedgerModels)


        recyclerViewLedgers.isNestedScrollingEnabled = false
        recyclerViewLedgers.layoutManager = LinearLayoutManager(this)
        recyclerViewLedgers.adapter = journalVoucherDetailLedgerAdapter

        // Called last because it touches the lateinit adapter, which would throw if it were not
        // yet initialized.
        callVoucher()
    }

    /**
     * Builds the PDF request from the logged-in user's data and this voucher's guid, then converts
     * the returned HTML to a file on success.
     */
    private fun shareReport() {
        if (!PermissionHelper.getInstance(this).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            // Nothing happens here when the permissions are missing; the flow restarts from
            // onRequestPermissionsResult once they are approved.
            return
        }
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // The paid flag is sent as the string "1" or "0", not as a JSON boolean.
        jsonObject.addProperty(
            "isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
        )
        jsonObject.addProperty("guid", guid)
        // The "currencySymbol" key is filled from the user's currencyName field.
        jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("PDFs/getPDFForVoucherDetailsForJournalsOrContra"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Below API 19 the user only sees a message and no PDF is created.
                        if (Build.VERSION.SDK_INT < 19) {
                            ToastHelper.displayDialog(
                                this@JournalVoucherDetailsActivity,
                                resources.getString(R.string.str_your_phone_not_support_create_pdf)
                            )
                        } else {
                            // The response needs a "data" object with "fileName" and "htmlString".
                            // A parse failure here lands in the catch, which shows an error.
                            val jsonObject1 = JSONObject(response).getJSONObject("data")
                            // The loading indicator shown here is dismissed in both conversion
                            // callbacks and in the catch block, so every path that shows it also
                            // hides it.
                            LoadingHelper.getInstance().show(this@JournalVoucherDetailsActivity)
                            // The output path is derived from the server-supplied "fileName" and
                            // is passed unchanged to the options dialog after conversion.
                            val htmlSavePath = FileHelper.getPdfFilePath(
                                JsonHelper.getString(
                                    jsonObject1,
                                    "fileName"
                                )
                            )

                            val html2Pdf = Html2Pdf.Companion.Builder()
                                .context(this@JournalVoucherDetailsActivity)
                                .html(
                                    JsonHelper.getString(
                                        jsonObject1,
                                        "htmlString"
                                    )
                                )
                                .file(File(htmlSavePath))
                                .build()
                            // Conversion completes through callbacks, so the options dialog opens
                            // only after the file has been written.
                            html2Pdf.convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                override fun onSuccess() {
                                    LoadingHelper.getInstance().dismiss()
                                    showPdfOptionDialog(htmlSavePath)
                                }

                                override fun onFailed() {
                                    LoadingHelper.getInstance().dismiss()
                                    ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                }
                            })
                        }
                    } catch (e: Exception) {
                        // Covers parse failures of the reply and exceptions thrown while setting
                        // up the conversion, not failures reported later through onFailed.
                        LogHelper.e(e.message)
                        LoadingHelper.getInstance().dismiss()
                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // The API failure path never showed the loading indicator, so there is nothing
                    // to dismiss here.
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * The chosen item is matched by its index in R.array.group_of_sharepdf, so the order of that
     * array must stay in step with the cases below.
     */
    fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val categories = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(
            categories
        ) { di, i ->
            when (i) {
                // Index 0 opens ShowPdfActivity, passing the file path under the "ledgers" key.
                0 -> Intent(
                    this@JournalVoucherDetailsActivity,
                    ShowPdfActivity::class.java
                ).also {
                    it.putExtra("name", tvTitle.text.toString())
                    it.putExtra("ledgers", filePath)
                    Utility.callActivity(this@JournalVoucherDetailsActivity, it)
                }

                // Index 1 shares the file through a FileProvider content URI. The authority comes
                // from R.string.file_provider_authority and must match a provider that can serve
                // this path.
                1 -> {
                    val share = Intent(Intent.ACTION_SEND)
                    share.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this@JournalVoucherDetailsActivity,
                            resources.getString(R.string.file_provider_authority),
                            File(filePath)
                        )
                    )
                    share.type = "application/pdf"
                    // Assigning flags replaces any existing ones; the next line then adds the
                    // persistable grant on top of the read grant.
                    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    share.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(share)
                }

                2 -> {
                    // The print job is named after the text following the last slash, so
                    // "/x/y/v.pdf" gives "v.pdf"; with no slash, lastIndexOf returns -1 and the
                    // whole path is used.
                    val jobName = filePath.substring(filePath.lastIndexOf("/") + 1)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        printManager.print(
                            jobName,
                            MyPdfAdpater(this@JournalVoucherDetailsActivity, filePath),
                            PrintAttributes.Builder().build()
                        )
                    } catch (ex: Exception) {
                        // Print failures are only logged, and the user gets no message.
                        ex.printStackTrace()
                    }
                }

                // Index 3 closes the dialog; any other index does nothing.
                3 -> di?.dismiss()
            }
        }

        dialog = builder.create()
        dialog?.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The permission result is handed to PermissionHelper, which reports approval through the
        // callback below.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults,
            object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    // Retries the share that was stopped by the missing permissions.
                    shareReport()
                }
            }
        )
    }


    /**
     * Loads the voucher header and its ledger lines and fills the list from the reply's
     * data.voucherdetails.ledgerEntries.
     */
    private fun callVoucher() {
        // Clears the old rows and refreshes the view before the request, so a reload does not show
        // stale entries.
        journalVoucherLedgerModels.clear()
        journalVoucherDetailLedgerAdapter.notifyDataSetChanged()

        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("vouchersType", voucherType)
        jsonObject.addProperty("voucherNumber", voucherNumber)
        jsonObject.addProperty("guid", guid)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Vouchers/getJournalOrContraVoucherDetails"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // svData is made visible on both success and failure.
                    svData.visibility = View.VISIBLE
                    jsonObjectResponse = JSONObject(response)
                    // The reply must hold data.voucherdetails; the header fields are read with
                    // JSONObject.getString, which throws JSONException if a key is missing.
                    val jsonObject = jsonObjectResponse.getJSONObject("data").getJSONObject("voucherdetails")

                    val companyName = jsonObject.getString("partyLedgerName")
                    val parentType = jsonObject.getString("parentType")

                    tvCompanyName.text = companyName
                    // The voucher date is converted from the "yyyy-MM-dd hh:mm:ss" pattern to "dd
                    // MMM yy" for display.
                    tvDate.text = DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yy", jsonObject.getString("voucherDate"))

                    val reference = jsonObject.getString("reference")
                    // With an empty reference only the voucher type is shown; otherwise both
                    // values fill the str_question_ref_question format.
                    if (reference.isEmpty()) {
                        tvRef.text = jsonObject.getString("voucherType")
                    } else {
                        tvRef.text =
                            resources.getString(R.string.str_question_ref_question, jsonObject.getString("voucherType"), jsonObject.getString("reference"))
                    }

                    val ledgerEntries = jsonObject.getJSONArray("ledgerEntries")

                    // Each ledger entry becomes one row holding its name, transaction type and
                    // amount string, unchanged from the reply.
                    for (i in 0 until ledgerEntries.length()) {
                        val ledger = ledgerEntries.getJSONObject(i)
                        val ledgerName = JsonHelper.getString(ledger, "ledgerName")
                        val transactionType = JsonHelper.getString(ledger, "transactionType")
                        val ledgerAmount = JsonHelper.getString(ledger, "amount")
                        val netAmount = ledgerAmount

                        val journalVoucherLedgerModel =
                            JournalVoucherLedgerModel(
                                ledgerName,
                                transactionType,
                                netAmount
                            )

                        journalVoucherLedgerModels.add(journalVoucherLedgerModel)
                    }

                    // A single refresh after the loop redraws all the newly added rows at once.
                    journalVoucherDetailLedgerAdapter.notifyDataSetChanged()
                }

                override fun onFailure(errorMessage: String) {
                    svData.visibility = View.VISIBLE
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }


    override fun onBackPressed() {
        // Back, whether from the toolbar or the system, closes the screen through
        // Utility.killActivity instead of the default super.onBackPressed.
        Utility.killActivity(this)
    }

    override fun onItemClick(position: Int) {

    }
}
