/*
 * Shows a trial balance for one financial year: it fetches ledger rows and debit and credit totals
 * from the server, lists them, lets the user step between years, opens a row's detail screen, and
 * exports the report as a PDF to view, share or print. onCreate copies the app-wide calendar,
 * derives startDate and endDate through updateFinancialYear, and then calls callTrialBalance. The
 * year arrows shift currentCalendar, recompute both dates and fetch again. trialBalanceModels is
 * the same list the adapter draws from, so every fetch refills it in place. shareReport builds the
 * PDF locally from HTML returned by the server and then opens showPdfOptionDialog.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.TrialBalanceAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.TrialBalanceModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONObject

/**
 * Acts as the adapter's OnItemClickListener, so a tapped row arrives at onItemClick as a position
 * in trialBalanceModels.
 */
class TrialBalanceActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * The adapter holds this exact list instance, so it is only changed with clear and add
     * followed by notifyDataSetChanged; assigning a new list would leave the adapter showing the
     * old one.
     */
    private var trialBalanceModels = ArrayList<TrialBalanceModel>()
    /**
     * Only its YEAR field is ever changed; FinancialYearHelper turns whatever date it holds into
     * the year's start, end and label.
     */
    private var currentCalendar: Calendar = Calendar.getInstance()
    /**
     * Both dates are yyyy-MM-dd strings, sent in the report request and in the PDF request.
     */
    private var startDate = ""
    private var endDate = ""
    private lateinit var trialBalanceAdapter: TrialBalanceAdapter
    /**
     * Keeps the most recently created PDF options dialog.
     */
    private var dialog: AlertDialog? = null

    /**
     * The adapter must be built before the first callTrialBalance, because that method calls
     * notifyDataSetChanged on the lateinit adapter, and an uninitialised one would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial_balance)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<AutoResizeTextView>(R.id.tvTitle).text =
            resources.getString(R.string.str_trial_balance)

        // Html.fromHtml renders the currency name as text; concatenating it into a String keeps
        // only its characters.
        findViewById<TextView>(R.id.tvDebit).text =
            resources.getString(R.string.str_debit) + " (" + Html.fromHtml(
                LoginHelper.getInstance().userData.currencyName
            ) + ")"

        findViewById<TextView>(R.id.tvCredit).text =
            resources.getString(R.string.str_credit) + " (" + Html.fromHtml(
                LoginHelper.getInstance().userData.currencyName
            ) + ")"

        // A new instance given the same time means the year arrows move this screen's calendar and
        // not the one held by ApplicationLoader.
        currentCalendar = Calendar.getInstance()
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        // These two values are replaced at once by updateFinancialYear, which derives both dates
        // from currentCalendar.
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        updateFinancialYear()

        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_share)

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            shareReport()
        }

        findViewById<ImageView>(R.id.ivArrowLeft).setOnClickListener {
            decreaseYear()
        }

        findViewById<ImageView>(R.id.ivArrowRight).setOnClickListener {
            increaseYear()
        }

        trialBalanceAdapter = TrialBalanceAdapter(this, trialBalanceModels, this)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = trialBalanceAdapter

        // The spinner is switched off as soon as the request is issued, not when its callback
        // arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            callTrialBalance()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }

        callTrialBalance()

    }

    /**
     * Moves the calendar one year forward with month and day kept, then refreshes the dates before
     * fetching, so the request uses the new range.
     */
    private fun increaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) + 1)
        updateFinancialYear()
        callTrialBalance()
    }

    /**
     * Same as increaseYear but one year back; the dates must be updated before callTrialBalance
     * reads them.
     */
    private fun decreaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
        updateFinancialYear()
        callTrialBalance()
    }

    /**
     * Sets startDate, endDate and the year label from currentCalendar; the safe call means a
     * missing tvDate view only skips the label.
     */
    private fun updateFinancialYear() {

        startDate =
            FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")

        findViewById<TextView>(R.id.tvDate)?.let {
            it.text = FinancialYearHelper.displayFinancialYear(currentCalendar)
        }
    }

    /*
     * This method requests the Trial Balance Report PDF from the backend server and saves it as a file
     */
    private fun shareReport() {

        // Only continues when both storage permissions are granted; otherwise nothing is sent
        // here, and onRequestPermissionsResult calls this method again once approval arrives.
        if (PermissionHelper.getInstance(this@TrialBalanceActivity).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {

            val params = JsonObject()
            params.addProperty("startDate", startDate)
            params.addProperty("endDate", endDate)
            // The paid flag is sent as the string "1" or "0".
            params.addProperty(
                "isPaid", if (LoginHelper.getInstance().userData.isPaid) {
                    "1"
                } else {
                    "0"
                }
            )
            params.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            params.addProperty("userId", LoginHelper.getInstance().userData.userId)


            // A fixed list of voucher types is sent with every PDF request.
            val vouchersType = JsonArray()
            vouchersType.add("Sales")
            vouchersType.add("Credit Note")
            params.add("vouchersType", vouchersType)

            ApiCallingHelper().callPostApi(this@TrialBalanceActivity,
                WebLinks.getUrl("PDFs/getPDFForTrialBalanceReports"),
                params,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // On API levels below 19 no PDF is made, and the user is told so only
                            // after the server has answered.
                            if (Build.VERSION.SDK_INT < 19) {
                                ToastHelper.displayDialog(
                                    this@TrialBalanceActivity,
                                    resources.getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                            } else {
                                // A missing "data" object throws here, and the catch below
                                // dismisses the loader and shows the save error.
                                val jsonObject = JSONObject(response).getJSONObject("data")
                                // The loader stays up during conversion and is dismissed in
                                // onSuccess, in onFailed or in the catch block.
                                LoadingHelper.getInstance().show(this@TrialBalanceActivity)

                                // The server's fileName is mapped to a local path, and the same
                                // path goes to the options dialog after conversion.
                                val reportFileName = FileHelper.getPdfFilePath(
                                    JsonHelper.getString(
                                        jsonObject, "fileName"
                                    )
                                )

                                val converter = Html2Pdf.Companion.Builder().context(this@TrialBalanceActivity)
                                    .html(JsonHelper.getString(jsonObject, "htmlString"))
                                    .file(File(reportFileName)).build()
                                converter.convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                    override fun onSuccess() {
                                        LoadingHelper.getInstance().dismiss()
                                        showPdfOptionDialog(reportFileName)
                                    }

                                    override fun onFailed() {
                                        LoadingHelper.getInstance().dismiss()
                                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                    }
                                })
                            }
                        } catch (e: Exception) {
                            LogHelper.e(e.message)
                            LoadingHelper.getInstance().dismiss()
                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                        }
                    }

                    // A failed request only shows the server's message; no loader was shown, so
                    // there is nothing to dismiss.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }
    /*
   * This method is responsible for showing pdf options
   * */

    internal fun showPdfOptionDialog(filePath: String) {
        // The item index picks the action: 0 views, 1 shares, 2 prints and 3 closes, so reordering
        // group_of_sharepdf changes what each entry does.
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        builder.setItems(
            resources.getStringArray(R.array.group_of_sharepdf)
        ) { di, i ->
            when (i) {
                0 -> {
                    val intent = Intent(this, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    // The local PDF path is passed under the key "ledgers".
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, intent)
                }
                1 -> {
                    // getUriForFile throws IllegalArgumentException if the authority string does
                    // not match a declared FileProvider or the file lies outside its configured
                    // paths.
                    val sharingIntent =
                        Intent(Intent.ACTION_SEND).putExtra(
                            Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                this,
                                resources.getString(R.string.file_provider_authority),
                                File(filePath)
                            )
                        )
                    sharingIntent.type = "application/pdf"
                    // Assigning flags replaces any earlier flags; the read grant is what lets the
                    // receiving app open the content URI.
                    sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    sharingIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(sharingIntent)
                }

                2 -> {
                    val ss = filePath
                    // The job name is the text after the last slash, for example "report.pdf" from
                    // "/a/b/report.pdf"; with no slash, lastIndexOf gives -1, so position is 0 and
                    // the whole path is used.
                    val position = ss.lastIndexOf("/") + 1
                    val jobName = ss.substring(position)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printDocumentAdapter =
                            MyPdfAdpater(this@TrialBalanceActivity, filePath)
                        // The file name is used as the print job name.
                        printManager.print(
                            jobName,
                            printDocumentAdapter
                                , PrintAttributes.Builder().build()
                        )

                    } catch (e: Exception) {
                        // A printing error is only logged, and the user sees no message.
                        e.printStackTrace()
                    }

                }
                3 -> {
                    di?.dismiss()
                }
            }
        }
        // The created dialog is kept in the dialog field before it is shown.
        dialog = builder.create()
        dialog?.show()

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to PermissionHelper; on approval, shareReport runs again from the top
        // and rechecks both permissions before requesting the PDF.
        PermissionHelper.getInstance(this)
            .onRequestPermissionsResult(requestCode,
                permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
                    override fun permissionApprove() {
                        shareReport()
                    }
                })
    }

    /**
     * position indexes trialBalanceModels directly, so it must match the list the adapter is
     * showing.
     */
    override fun onItemClick(position: Int) {
        Utility.callActivity(this, Intent(this, TrialBalanceDetailActivity::class.java).also {
            it.putExtra("name", trialBalanceModels[position].name)
            it.putExtra("isBalanceSheet", false)
            it.putExtra("masterReservedName", trialBalanceModels[position].masterReserveName)

            // The party name is also stored app-wide before the detail screen starts.
            ApplicationLoader.getInstance().partyName = trialBalanceModels[position].name
            // SINGLE_TOP avoids creating a second instance if the detail screen is already on top
            // of the task.
            it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
    }

    /*
     * This method is responsible for fetching the Trial Balance Report data from backend server
     */
    private fun callTrialBalance() {

        // The old year's rows are cleared and both totals reset to a formatted zero before the
        // request, so stale figures never show while waiting and stay cleared if the request
        // fails.
        trialBalanceModels.clear()
        trialBalanceAdapter.notifyDataSetChanged()

        findViewById<TextView>(R.id.tvDebitTotal).text =
            Utility.getFormattedAmountWithoutRupee(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvCreditTotal).text =
            Utility.getFormattedAmountWithoutRupee(resources.getString(R.string.str_zero))

        val obj = JsonObject()
        obj.addProperty("userId", LoginHelper.getInstance().userData.userId)
        obj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        obj.addProperty("startDate", startDate)
        obj.addProperty("endDate", endDate)
        // Captures the range this request is for. If the user changes year before the reply
        // arrives, startDate no longer matches and the reply is dropped: a request for year A
        // followed by a tap to year B ignores A's late response.
        val requestStartDate = startDate

        LogHelper.e("obj---", "---" + obj.toString())

        ApiCallingHelper().callPostApi(this@TrialBalanceActivity,
            WebLinks.getUrl("Reports/getTrialBalanceReports"),
            obj,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    if (requestStartDate != startDate) return
                    // Parsing is not wrapped in try, so a reply without "data" or "trialBalance"
                    // throws from this callback.
                    val dataObject = JSONObject(response).getJSONObject("data")

                    findViewById<TextView>(R.id.tvDebitTotal).text =
                        Utility.getFormattedAmountWithoutRupee(
                            JsonHelper.getString(
                                dataObject, "totalDebitAmount"
                            )
                        )
                    findViewById<TextView>(R.id.tvCreditTotal).text =
                        Utility.getFormattedAmountWithoutRupee(
                            JsonHelper.getString(
                                dataObject, "totalCreditAmount"
                            )
                        )

                    val jsonArray = dataObject.getJSONArray("trialBalance")
                    // Cleared again because two requests for the same startDate, such as two quick
                    // refreshes, both pass the guard and would otherwise append duplicate rows.
                    trialBalanceModels.clear()

                    for (i in 0 until jsonArray.length()) {
                        val jsonObject: JSONObject = jsonArray.get(i) as JSONObject
                        // Each row gets the fixed values "0" and "", and its debit and credit
                        // strings pass through Utility.getAbsoluteValue before they are stored.
                        trialBalanceModels.add(
                            TrialBalanceModel(
                                "0",
                                JsonHelper.getString(jsonObject, "partyName"),
                                Utility.getAbsoluteValue(JsonHelper.getString(jsonObject, "debit")),
                                Utility.getAbsoluteValue(JsonHelper.getString(jsonObject, "credit")),
                                "",
                                JsonHelper.getString(jsonObject, "masterReservedName")
                            )
                        )
                    }

                    trialBalanceAdapter.notifyDataSetChanged()

                    // An empty trialBalance array shows the no-data text in place of the list.
                    if (trialBalanceModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

                // On failure the list is already empty and the totals already read zero from the
                // reset at the start of the method.
                override fun onFailure(errorMessage: String) {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            })
    }

    /**
     * Closing goes through Utility.killActivity, and the default back handling is not called.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
