/*
 * Shows a profit and loss report for one financial year as a list of groups, fetched from the
 * Reports API and stepped a year back or forward with the arrow buttons. The activity keeps its
 * own calendar and start and end dates, and every year change recomputes them and then calls
 * callProfitAndLoss. That call rebuilds the shared model list that the adapter reads. Tapping a
 * row opens a detail screen, with the group's ledgers handed over through ApplicationLoader.
 * Sharing asks the server for the report as HTML, converts it to a PDF file, then offers to view,
 * send or print it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ProfitAndLossAdapter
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
import com.pelvara.livekeeping.models.ProfitAndLossModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_profit_and_loss.*

import org.json.JSONObject

class ProfitAndLossActivity : AppCompatActivity() {

    /**
     * Built in onCreate before the first request, because callProfitAndLoss notifies it right
     * away.
     */
    private lateinit var profitAndLossAssetsAdapter: ProfitAndLossAdapter
    /**
     * The one list the adapter shows; callProfitAndLoss clears and refills it in place instead of
     * replacing it, so the adapter keeps seeing the same instance.
     */
    private val profitAndLossAssetsModels = ArrayList<ProfitAndLossModel>()
    /**
     * A separate Calendar instance: onCreate copies only the time from the application-wide
     * calendar, so the year shifts made here don't move the shared one.
     */
    private val currentCalendar = Calendar.getInstance()
    /**
     * Sent as the report range; it starts from ApplicationLoader's values and is replaced with
     * yyyy-MM-dd dates whenever the year changes.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Filled from the totals in the last successful report response.
     */
    private var debitTotal = ""
    private var creditTotal = ""
    /**
     * Holds the share options dialog built by showPdfOptionDialog.
     */
    private var dialog: AlertDialog? = null;



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profit_and_loss)

        setSupportActionBar(toolbar)

        // The year arrows adjust this copy, so the screen opens on the year last selected in the
        // app.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        tvTitle.text = resources.getString(R.string.str_profit_loss)

        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        llLeft.setOnClickListener { onBackPressed() }

        ivRight.setImageResource(R.drawable.ic_action_share)
        llRight.setOnClickListener { shareReport() }

        ivArrowLeft.setOnClickListener { decreaseYear() }
        ivArrowRight.setOnClickListener { increaseYear() }

        // The click listener is a property declared below the onCreate body, but it is initialised
        // during construction, so it is ready by the time onCreate runs.
        profitAndLossAssetsAdapter =
            ProfitAndLossAdapter(this, profitAndLossAssetsModels, onAssetsItemClickListener)
        recyclerViewAssets.layoutManager = LinearLayoutManager(this)
        recyclerViewAssets.isNestedScrollingEnabled = false
        recyclerViewAssets.adapter = profitAndLossAssetsAdapter

        // The refresh indicator is cleared right after the request is issued; the list is emptied
        // and refilled by callProfitAndLoss itself.
        swipeToRefresh.setOnRefreshListener {
            callProfitAndLoss()
            swipeToRefresh.isRefreshing = false
        }
        callProfitAndLoss()
    }

    /**
     * Routes a tapped group either to the stock items screen or to the generic ledger detail
     * screen.
     */
    private val onAssetsItemClickListener = (object : OnItemClickListener{
        override fun onItemClick(position: Int) {
            // Without braces, the guard covers only this assignment: a group with no child ledgers
            // leaves the shared profitAndLossModels holding whatever was stored there before.
            if (profitAndLossAssetsModels[position].arrayModels.size>0)
            ApplicationLoader.getInstance().profitAndLossModels =
                profitAndLossAssetsModels[position].arrayModels
            // The match is a case-insensitive substring test, so a group such as "Closing Stock
            // (Net)" also opens the stock items screen.
            if (profitAndLossAssetsModels[position].name.toLowerCase().contains("Closing Stock".toLowerCase())) {
                val intent = Intent(
                    this@ProfitAndLossActivity,
                    TrialBalanceDetailStockItemsActivity::class.java
                )
                intent.putExtra("isBalanceSheet", true)
                intent.putExtra("masterReservedName", profitAndLossAssetsModels[position].name)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                Utility.callActivity(this@ProfitAndLossActivity, intent)
            } else {
                val intent =
                    Intent(this@ProfitAndLossActivity, TrialBalanceDetailActivity::class.java)
                intent.putExtra("name", profitAndLossAssetsModels[position].name)
                ApplicationLoader.getInstance()
                    .partyName = profitAndLossAssetsModels[position].name
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                Utility.callActivity(this@ProfitAndLossActivity, intent)
            }
        }
    })



    private fun updateFinancialYear(financialYear: String) {
        tvDate.text = financialYear
    }

    /**
     * For example, a calendar in 2023 moves to 2024; the range is then derived from the shifted
     * calendar by FinancialYearHelper and the report is fetched again.
     */
    private fun increaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] + 1
        startDate = FinancialYearHelper.displayFinancialStartDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        endDate = FinancialYearHelper.displayFinancialEndDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callProfitAndLoss()
    }

    private fun decreaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
        startDate = FinancialYearHelper.displayFinancialStartDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        endDate = FinancialYearHelper.displayFinancialEndDate(
            currentCalendar,
            "yyyy-MM-dd"
        )
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callProfitAndLoss()
    }

    /**
     * Builds the request from the logged-in user and company and the current range, with an empty
     * search term.
     */
    private fun callProfitAndLoss() {
        // Emptying the list first means the previous year's rows vanish while the new request is
        // pending.
        profitAndLossAssetsModels.clear()
        profitAndLossAssetsAdapter.notifyDataSetChanged()
        // Captures the range start this request was made for, so the response can be matched
        // against it later.
        val requestStartDate = startDate
        val obj = JsonObject()
        obj.addProperty("userId", LoginHelper.getInstance().userData.userId)
        obj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        obj.addProperty("searchTerm", "")
        obj.addProperty("startDate", startDate)
        obj.addProperty("endDate", endDate)

        Log.e("obj---", "---" + obj.toString())

        ApiCallingHelper().callPostApi(
            this, WebLinks.getUrl("Reports/getProfitAndLossReports"),
            obj, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Drops a response that arrives after the user has moved to another year; only
                    // the start date is compared, so a reply for an outdated range never replaces
                    // the rows of the year now shown.
                    if (requestStartDate != startDate) return
                    val dataObj = JSONObject(response).getJSONObject("data")
                    debitTotal = JsonHelper.getString(dataObj, "debitTotal")
                    creditTotal = JsonHelper.getString(dataObj, "creditTotal")
                    val jsonArray =
                        dataObj.getJSONObject("profitAndLossDetails").getJSONArray("profitandloss")
                    // Cleared again because two requests for the same year, such as a refresh plus
                    // an arrow tap, could otherwise both append their rows.
                    profitAndLossAssetsModels.clear()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val groupName = JsonHelper.getString(jsonObject, "groupName")
                        val amount = JsonHelper.getString(jsonObject, "amount")
                        val isFormatted = JsonHelper.getInt(jsonObject,"isFormatted")
                        val profitAndLossModel = ProfitAndLossModel(groupName, amount,isFormatted)
                        // Ledgers nested under "ProfitLoss" become the group's child list, which
                        // the click listener hands on to the detail screen; groups without that
                        // key keep the arrayModels the model sets up itself.
                        if (jsonObject.has("ProfitLoss")){
                            val jsonArray = jsonObject.getJSONArray("ProfitLoss")
                            val subList = ArrayList<ProfitAndLossModel>()
                            for (k in 0 until jsonArray.length()) {
                                val jsonObject = jsonArray.getJSONObject(k)
                                subList.add(
                                    ProfitAndLossModel(
                                        JsonHelper.getString(jsonObject, "ledgerName"),
                                        JsonHelper.getString(jsonObject, "amount")
                                    )
                                )
                            }
                            profitAndLossModel.arrayModels=subList
                        }
                        profitAndLossAssetsModels.add(profitAndLossModel)
                    }
                    profitAndLossAssetsAdapter.notifyDataSetChanged()
                }

                // Failures leave the list empty and show the error message.
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }

            }
        )
    }

    /**
     * Only proceeds when PermissionHelper reports both storage permissions as granted; otherwise
     * nothing is requested here, and onRequestPermissionsResult retries.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            val obj = JsonObject()
            obj.addProperty("startDate", startDate)
            obj.addProperty("endDate", endDate)
            obj.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            obj.addProperty("searchTerm", "")
            obj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            obj.addProperty("userId", LoginHelper.getInstance().userData.userId)
            // The paid flag is sent as the string "1" or "0" rather than as a boolean.
            obj.addProperty(
                "isPaid",
                if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
            )
            ApiCallingHelper().callPostApi(
                this, WebLinks.getUrl("PDFs/getPDFForProfitAndLossReports"),
                obj, object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // SDK_INT 19 is KitKat
                            if (Build.VERSION.SDK_INT < 19) {
                                ToastHelper.displayDialog(
                                    this@ProfitAndLossActivity,
                                    resources.getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                            } else {
                                val dataObj = JSONObject(response).getJSONObject("data")
                                // The loader is shown before conversion, and each exit path hides
                                // it again: both conversion callbacks and the catch block.
                                LoadingHelper.getInstance().show(this@ProfitAndLossActivity)
                                // The server chooses the file name, and FileHelper turns it into
                                // the local path the PDF is written to and later read from.
                                val path =
                                    FileHelper.getPdfFilePath(JsonHelper.getString(dataObj, "fileName"))
                                val file = File(path)
                                Html2Pdf.Companion.Builder()
                                    .context(this@ProfitAndLossActivity).html(
                                    JsonHelper.getString(dataObj, "htmlString")
                                ).file(file).build()
                                    .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                        override fun onSuccess() {
                                            LoadingHelper.getInstance().dismiss()
                                            showPdfOptionDialog(path)
                                        }

                                        override fun onFailed() {
                                            LoadingHelper.getInstance().dismiss()
                                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                        }
                                    })

                            }
                        } catch (e: Exception) {
                            // Any exception in parsing or conversion setup is logged, the loader
                            // is dismissed and an error is shown.
                            LogHelper.e(e.message)
                            LoadingHelper.getInstance().dismiss()
                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                        }
                    }
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }

                })
        }
    }

    /**
     * The when branches follow the positions of the entries in R.array.group_of_sharepdf, so
     * reordering that array changes which action each choice runs.
     */
    fun showPdfOptionDialog(path: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        builder.setItems(R.array.group_of_sharepdf) { dialog, item ->
            when (item) {
                0 -> {
                    // Hands over the file path in the "ledgers" extra for ShowPdfActivity to open.
                    val intent = Intent(this, ShowPdfActivity::class.java)
                    intent.putExtra("name", resources.getString(R.string.str_profit_loss))
                    intent.putExtra("ledgers", path)
                    Utility.callActivity(this, intent)
                }
                1 -> {
                    // The file is shared as a FileProvider content URI under the app's authority
                    // rather than as a raw path.
                    val intentShareFile = Intent(Intent.ACTION_SEND)
                    intentShareFile.putExtra(
                        Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this,
                            resources.getString(R.string.file_provider_authority),
                            File(path)
                        )
                    )
                    intentShareFile.type = "application/pdf"
                    // The read grant lets the receiving app open the content URI without holding
                    // storage permission itself.
                    intentShareFile.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intentShareFile.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

                    startActivity(intentShareFile)
                }
                2 -> {
                    // Takes the text after the last slash, so "/docs/pl_report.pdf" yields
                    // "pl_report.pdf"; a path with no slash gives lastIndexOf -1 and keeps the
                    // whole string.
                    val filename = path.substring(path.lastIndexOf("/") + 1)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    // A failure to start printing is only printed to the stack trace; no message
                    // is shown to the user.
                    try {
                        val myPdfPrintDocAdpater =
                            MyPdfAdpater(this, path)
                        // The file name is used as the print job name.
                        printManager.print(filename, myPdfPrintDocAdpater, PrintAttributes.Builder().build())
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                3 -> {
                    dialog?.dismiss()
                }
            }
        }
        // Stored in the field so the last choice in the list can close it.
        dialog = builder.create()
        dialog?.show()
    }
    /**
     * Forwards the result to PermissionHelper; when it reports approval, shareReport runs again,
     * so the share goes on once access is granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            object : PermissionHelper.OnPermissionHelper{
                override fun permissionApprove() {
                    shareReport()
                }
            }
        )
    }
    /**
     * Leaves through Utility.killActivity rather than the default back handling; the toolbar's
     * left button also comes here.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
