/*
 * Loads one voucher from the server and shows its party, date, reference, stock item lines,
 * summary lines, net amount and gross total; it can also turn that voucher into a PDF and view,
 * share or print it. onCreate reads three intent extras, attaches both RecyclerViews to their
 * backing lists and calls callVoucher. callVoucher's success callback refills the lists, computes
 * the totals and only then reveals the share button. That button runs shareReport, which fetches
 * HTML from the server, converts it to a PDF file and passes the path to showPdfOptionDialog. When
 * PermissionHelper later reports approval in onRequestPermissionsResult, shareReport runs again
 * from the start.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PartyDetailVoucherPartyAdapter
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
import com.pelvara.livekeeping.models.PartyDetailVoucherPartyModel
import com.pelvara.livekeeping.models.PartyDetailVoucherPartySummaryModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import java.io.File
import java.util.Locale

import org.json.JSONObject

class MasterPartyDetailsVoucherDetailsActivity : AppCompatActivity(),
    OnItemClickListener {
    /**
     * Assigned only in callVoucher's success callback and read right after it; reading it before a
     * response has arrived throws UninitializedPropertyAccessException.
     */
    lateinit var jsonObjectResponse: JSONObject
    private lateinit var partyDetailVoucherPartyAdapter: PartyDetailVoucherPartyAdapter
    private lateinit var partyDetailVoucherPartySummaryAdapter: PartyDetailVoucherPartySummaryAdapter
    /**
     * guid, voucherType and voucherNumber are filled from intent extras in onCreate and sent in
     * the request bodies; guid also goes into the PDF request.
     */
    private var guid: String = ""
    private var voucherType: String = ""
    private var voucherNumber: String = ""
    /**
     * The item adapter is built around this list; callVoucher mutates it in place and then calls
     * notifyDataSetChanged, and onItemClick indexes into it.
     */
    private var partyDetailVoucherPartyModels: java.util.ArrayList<PartyDetailVoucherPartyModel> =
        java.util.ArrayList()
    private var partyDetailVoucherPartySummaryModels: java.util.ArrayList<PartyDetailVoucherPartySummaryModel> =
        java.util.ArrayList()
    /**
     * Holds the dialog created in showPdfOptionDialog; the item-click lambda there names its own
     * parameter dialog, which shadows this field.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_party_details_voucher_details)

        setSupportActionBar(findViewById(R.id.toolbar))

        // The !! operators throw NullPointerException if a caller omits any of the extras "guid",
        // "vouchersType" or "voucherNumber".
        guid = intent.getStringExtra("guid")!!
        voucherType = intent.getStringExtra("vouchersType")!!
        voucherNumber = intent.getStringExtra("voucherNumber")!!

        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle.text =
            resources.getString(R.string.str_voucher_no_question, voucherNumber)

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }

        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_share)
        // The share listener is attached now, but the button stays invisible until callVoucher
        // succeeds, so a PDF can only be requested once the voucher has loaded.
        findViewById<LinearLayout>(R.id.llRight).setOnClickListener { shareReport() }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        this.partyDetailVoucherPartyAdapter =
            PartyDetailVoucherPartyAdapter(this, partyDetailVoucherPartyModels, this)
        // Nested scrolling is turned off on both lists so that the surrounding NestedScrollView
        // (svData) handles the scrolling.
        findViewById<RecyclerView>(R.id.recyclerViewItems).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerViewItems).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewItems).addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        findViewById<RecyclerView>(R.id.recyclerViewItems).adapter = partyDetailVoucherPartyAdapter

        this.partyDetailVoucherPartySummaryAdapter =
            PartyDetailVoucherPartySummaryAdapter(this, partyDetailVoucherPartySummaryModels)
        val mLayoutManager: LinearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewSummary).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerViewSummary).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.recyclerViewSummary).adapter =
            partyDetailVoucherPartySummaryAdapter

        callVoucher()

        // Shows a zero gross total with the rupee sign as the starting text; callVoucher's success
        // callback writes the computed total into the same view.
        findViewById<TextView>(R.id.tvGrossTotal).text =
            Utility.addRupeeSign(
                resources.getString(R.string.str_zero)
            )
    }

    /**
     * Runs only when PermissionHelper confirms both storage permissions. It posts the user id,
     * company id, isPaid as "1" or "0", the voucher guid and the currency name to
     * PDFs/getPDFForVoucherDetails.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            val object1 = JsonObject();
            object1.addProperty("userId", LoginHelper.getInstance().userData.userId);
            object1.addProperty("companyId", LoginHelper.getInstance().userData.companyId);
            object1.addProperty(
                "isPaid",
                if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
            )
            object1.addProperty("guid", guid);
            object1.addProperty(
                "currencySymbol",
                LoginHelper.getInstance().userData.currencyName
            )

            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("PDFs/getPDFForVoucherDetails"),
                object1,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // Below KitKat no conversion is attempted, and a dialog reports that
                            // PDFs are not supported.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ToastHelper.displayDialog(
                                    this@MasterPartyDetailsVoucherDetailsActivity,
                                    resources.getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                            } else {
                                // The response's data object carries fileName, which FileHelper
                                // turns into the output path, and htmlString, which Html2Pdf
                                // renders into that file.
                                val jsonObject = JSONObject(response).getJSONObject("data")

                                // The loader is dismissed in both conversion callbacks and in the
                                // catch block, so every outcome after this point clears it.
                                LoadingHelper.getInstance().show(this@MasterPartyDetailsVoucherDetailsActivity)
                                val pdfPath = FileHelper.getPdfFilePath(
                                    JsonHelper.getString(jsonObject, "fileName")
                                )
                                Html2Pdf.Companion.Builder().context(this@MasterPartyDetailsVoucherDetailsActivity)
                                    .html(JsonHelper.getString(jsonObject, "htmlString"))
                                    .file(File(pdfPath)).build()
                                    .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                        // The path is captured before conversion starts and used
                                        // again here, so the option dialog opens the file that was
                                        // just written.
                                        override fun onSuccess() {
                                            LoadingHelper.getInstance().dismiss()
                                            showPdfOptionDialog(pdfPath)
                                        }

                                        override fun onFailed() {
                                            LoadingHelper.getInstance().dismiss()
                                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                        }
                                    })
                            }
                        } catch (e: java.lang.Exception) {
                            // This also catches a failure to parse the response's data object,
                            // which happens before the loader is shown, so the dismiss may find
                            // nothing showing.
                            LogHelper.e(e.message)
                            LoadingHelper.getInstance().dismiss()
                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                        }
                    }

                    // On an API failure only the error text is shown; no loader has been opened on
                    // this path.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                }
            )
        }
    }

    /**
     * The clicked index follows the order of R.array.group_of_sharepdf: 0 opens ShowPdfActivity, 1
     * shares, 2 prints, and 3 closes the dialog.
     */
    fun showPdfOptionDialog(filePath: String) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this@MasterPartyDetailsVoucherDetailsActivity)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))

        val str_options = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(str_options) { dialog, item ->
            when (item) {
                0 -> {
                    val intent = Intent(
                        this@MasterPartyDetailsVoucherDetailsActivity,
                        ShowPdfActivity::class.java
                    )
                    // ShowPdfActivity receives the file path under the "ledgers" key, with a fixed
                    // "Sales Report" title under "name".
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this@MasterPartyDetailsVoucherDetailsActivity, intent)
                }

                1 -> {
                    // The file is shared as a FileProvider content URI whose authority comes from
                    // a string resource. Assigning flags replaces any earlier flags before the
                    // persistable grant is added.
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this@MasterPartyDetailsVoucherDetailsActivity,
                            this@MasterPartyDetailsVoucherDetailsActivity.resources.getString(R.string.file_provider_authority),
                            File(filePath)
                        )
                    )
                    sendIntent.type = "application/pdf"
                    sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    sendIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(sendIntent)
                }

                2 -> {
                    // For "/a/b/voucher.pdf", lastIndexOf("/") plus one points just after the last
                    // slash, giving "voucher.pdf". If there is no slash, -1 + 1 = 0 and the whole
                    // path is used.
                    val filename = filePath.substring(filePath.lastIndexOf("/") + 1)
                    val manager: PrintManager =
                        getSystemService(Context.PRINT_SERVICE) as PrintManager

                    // Failures while building the print adapter or starting the job are only
                    // printed to the stack trace, and the user sees no message.
                    try {
                        val printAdapter: PrintDocumentAdapter = MyPdfAdpater(
                            this@MasterPartyDetailsVoucherDetailsActivity,
                            filePath
                        )
                        // The file name serves as the print job name.
                        manager.print(
                            filename,
                            printAdapter,
                            PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Here dialog is the DialogInterface passed to the click lambda, not the activity
                // field.
                3 -> if (dialog != null) {
                    dialog.dismiss()
                }
            }
        }
        // The created dialog is kept in the field before it is shown.
        dialog = builder.create()
        dialog?.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionHelper decides whether the result counts as approval. On approval, shareReport
        // runs again from the beginning and repeats the permission check and the server request.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode, permissions, grantResults,
            object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    shareReport()
                }
            }
        )
    }

    /**
     * The outer position is captured. callGetUserPermissions receives the inner listener, and when
     * it calls back, MasterItemDetailsActivity opens with that row's itemName. The inner pos
     * argument is ignored.
     */
    override fun onItemClick(position: Int) {
        ApplicationLoader.getInstance().callGetUserPermissions(
            this,
            object : OnItemClickListener {
                override fun onItemClick(pos: Int) {
                    Utility.callActivity(
                        this@MasterPartyDetailsVoucherDetailsActivity,
                        MasterItemDetailsActivity::class.java,
                        "itemName",
                        partyDetailVoucherPartyModels[position].itemName
                    )
                }
            }
        )
    }

    /**
     * The item list is emptied and the view refreshed before the request, so stale rows are not
     * shown while the request is in flight.
     */
    private fun callVoucher() {
        partyDetailVoucherPartyModels.clear()
        partyDetailVoucherPartyAdapter.notifyDataSetChanged()

        val jsonObject = JsonObject();
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("vouchersType", voucherType)
        jsonObject.addProperty("voucherNumber", voucherNumber)
        jsonObject.addProperty("guid", guid)

        ApiCallingHelper().callPostApi(this,WebLinks.getUrl("Vouchers/getVoucherDetails"),jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // The scroll view is shown on both success and failure, but the share button
                    // appears only on success.
                    findViewById<NestedScrollView>(R.id.svData).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llRight).visibility = View.VISIBLE

                    this@MasterPartyDetailsVoucherDetailsActivity.jsonObjectResponse =
                        JSONObject(response)
                    // All fields are read from data.voucherdetails. The getString and getJSONArray
                    // calls throw JSONException if a required key is missing, and nothing in this
                    // callback catches it.
                    val jsonObjectData = this@MasterPartyDetailsVoucherDetailsActivity.jsonObjectResponse.getJSONObject(
                        "data"
                    ).getJSONObject("voucherdetails")

                    findViewById<TextView>(R.id.tvCompanyName).text =
                        jsonObjectData.getString("partyLedgerName")

                    // The server date is parsed with the pattern "yyyy-MM-dd hh:mm:ss" and
                    // reformatted as day, short month name and two-digit year.
                    findViewById<TextView>(R.id.tvDate).text =
                        DateHelper.getFormattedDate(
                            "yyyy-MM-dd hh:mm:ss",
                            "dd MMM yy",
                            jsonObjectData.getString("voucherDate")
                        )

                    // An empty reference shows only the voucher type; otherwise a string resource
                    // combines the type and the reference.
                    if (jsonObjectData.getString("reference")
                            .isEmpty()
                    ) findViewById<TextView>(
                        R.id.tvRef
                    ).text = jsonObjectData.getString("voucherType") else findViewById<TextView>(
                        R.id.tvRef
                    ).text = resources.getString(
                        R.string.str_question_ref_question,
                        jsonObjectData.getString("voucherType"),
                        jsonObjectData.getString("reference")
                    )

                    // Despite its name, ratePerUnit accumulates the stock entry amounts and then
                    // the summary total, ending as the gross total.
                    var ratePerUnit = 0.0;

                    // The net amount view is updated only when the key stockItemEntries exists.
                    if (jsonObjectData.has("stockItemEntries")) {
                        val jsonArrayStockItemEntries =
                            jsonObjectData.getJSONArray("stockItemEntries")
                        this@MasterPartyDetailsVoucherDetailsActivity.partyDetailVoucherPartyModels.clear()
                        this@MasterPartyDetailsVoucherDetailsActivity.partyDetailVoucherPartyAdapter.notifyDataSetChanged()
                        // An empty array hides the item card, and the net amount still becomes
                        // "0.00".
                        if (jsonArrayStockItemEntries.length() == 0) {
                            findViewById<CardView>(R.id.cvItem).visibility = View.GONE
                        } else {
                            findViewById<CardView>(R.id.cvItem).visibility = View.VISIBLE
                            for (i in 0 until jsonArrayStockItemEntries.length()) {
                                val jsonObject1 = jsonArrayStockItemEntries.getJSONObject(i)
                                // For example, amounts 100.5 and 49.5 add up to 150.0, which is
                                // formatted as "150.00".
                                ratePerUnit += jsonObject1.getDouble("amount")
                                // The first model field is always an empty string here. The
                                // amount, rate and actual quantity are stored as the server's
                                // strings, not as parsed numbers.
                                this@MasterPartyDetailsVoucherDetailsActivity.partyDetailVoucherPartyModels.add(
                                    PartyDetailVoucherPartyModel(
                                        "",
                                        jsonObject1.getString("stockItemName"),
                                        jsonObject1.getString("amount"),
                                        jsonObject1.getString("rate"),
                                        jsonObject1.getString("actualQty")
                                    )
                                )
                            }
                        }

                        partyDetailVoucherPartyAdapter.notifyDataSetChanged()
                        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device
                        // locale, so the string passed to Utility stays the same format on every
                        // device.
                        val strTotal = String.format(Locale.ENGLISH, "%.2f", ratePerUnit)
                        findViewById<TextView>(R.id.tvNetAmount).text =
                            Utility.getAbsoluteAmountInFormatDebitCredit(strTotal)
                    }

                    var totalSummary = 0.0;
                    // Summary lines are handled only when the key exists; otherwise the gross
                    // total equals the sum of the stock entry amounts.
                    if (jsonObjectData.has("summary")) {
                        val summary = jsonObjectData.getJSONArray("summary")
                        partyDetailVoucherPartySummaryModels.clear()
                        partyDetailVoucherPartySummaryAdapter.notifyDataSetChanged()
                        for (i in 0 until summary.length()) {
                            val jsonObject1 = summary.getJSONObject(i)
                            val partyDetailVoucherPartySummaryModel =
                                PartyDetailVoucherPartySummaryModel(
                                    JsonHelper.getString(jsonObject1, "name"),
                                    JsonHelper.getString(jsonObject1, "hsnCode"),
                                    JsonHelper.getString(jsonObject1, "value")
                                )
                            this@MasterPartyDetailsVoucherDetailsActivity.partyDetailVoucherPartySummaryModels.add(
                                partyDetailVoucherPartySummaryModel
                            )
                            totalSummary += partyDetailVoucherPartySummaryModel.value.toDouble()
                        }

                        // Utility.getAbsoluteValue is applied once to the summed summary, not to
                        // each line, before the result is added to the running total.
                        totalSummary = Utility.getAbsoluteValue(totalSummary)
                        ratePerUnit += totalSummary

                        partyDetailVoucherPartySummaryAdapter.notifyDataSetChanged()
                    }

                    // When neither stockItemEntries nor summary is present, ratePerUnit is still
                    // 0.0 and the gross total shows "0.00".
                    val strGrossTotal = String.format(Locale.ENGLISH, "%.2f", ratePerUnit)
                    findViewById<TextView>(R.id.tvGrossTotal).text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(strGrossTotal)
                }

                // On failure the data area is made visible with whatever it held before, and the
                // share button stays hidden.
                override fun onFailure(errorMessage: String) {
                    findViewById<NestedScrollView>(R.id.svData).visibility = View.VISIBLE
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )
    }

    /**
     * The toolbar's left button also calls this method, so both back paths close the screen
     * through Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
