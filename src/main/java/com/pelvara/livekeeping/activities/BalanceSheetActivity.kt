/*
 * Shows a balance sheet for one financial year as two lists, assets and liabilities, filled from
 * the server's balance sheet report. onCreate copies the period from ApplicationLoader, builds one
 * adapter over each list and makes the first request through callProfitAndLoss. The year arrows
 * move a private Calendar by one year, recompute startDate and endDate and request again.
 * Responses are kept only if the dates have not changed since the request was sent. Tapping a row
 * that has children passes them through ApplicationLoader to TrialBalanceDetailActivity. The share
 * button needs storage permissions, has the server build HTML, converts it to a PDF and offers to
 * view, share or print it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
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
import com.pelvara.livekeeping.adapters.BalanceSheetAdapter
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
import com.pelvara.livekeeping.models.BalanceSheetModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import java.io.File
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONObject

class BalanceSheetActivity : AppCompatActivity() {

    /**
     * The adapters are built over these two list objects in onCreate. callProfitAndLoss only
     * clears and refills them in place before calling notifyDataSetChanged, so reassigning either
     * var would leave its adapter holding the old list.
     */
    private var balanceSheetAssetsModels: ArrayList<BalanceSheetModel> = ArrayList()
    private var balanceSheetLiabilitiesModels: ArrayList<BalanceSheetModel> = ArrayList()

    /**
     * Both adapters are assigned in onCreate before its first callProfitAndLoss, which notifies
     * them right away. Calling callProfitAndLoss earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var balanceSheetAssetsAdapter: BalanceSheetAdapter
    private lateinit var balanceSheetLiabilitiesAdapter: BalanceSheetAdapter
    /**
     * This is a separate Calendar instance; onCreate copies only the time into it. Changing YEAR
     * here therefore leaves ApplicationLoader's calendar as it was.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * These start as the app-wide period and are replaced with yyyy-MM-dd strings by the year
     * arrows. Both report and PDF requests send them, and onSuccess compares them with the values
     * captured at request time.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    private var debitTotal: String = ""
    private var creditTotal: String = ""
    /**
     * Holds the most recently created PDF options dialog.
     */
    private var dialog: AlertDialog? = null

    /**
     * position indexes balanceSheetAssetsModels. A row whose child list is empty opens nothing.
     * The children travel through the ApplicationLoader singleton, with partyName set to the row's
     * name. Only name, masterReservedName and isBalanceSheet=true go into the intent as extras.
     */
    private val onAssetsItemClickListener: OnItemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            LogHelper.e("a " + balanceSheetAssetsModels[position].arrayModels.size)
            if (balanceSheetAssetsModels[position].arrayModels.size > 0) {
                ApplicationLoader.getInstance().balanceSheetModels =
                    balanceSheetAssetsModels[position].arrayModels

                val intent = Intent(
                    this@BalanceSheetActivity,
                    TrialBalanceDetailActivity::class.java
                )
                intent.putExtra("name", balanceSheetAssetsModels[position].name)
                intent.putExtra(
                    "masterReservedName",
                    balanceSheetAssetsModels[position].masterReserveName
                )
                intent.putExtra(
                    "isBalanceSheet",
                    true
                )
                ApplicationLoader.getInstance().partyName = balanceSheetAssetsModels[position].name
                // By the standard meaning of this flag, a TrialBalanceDetailActivity already on
                // top of the task receives the intent through onNewIntent and no second instance
                // is created.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                Utility.callActivity(this@BalanceSheetActivity, intent)
            }
        }
    }

    /**
     * Works like the assets listener, but reads balanceSheetLiabilitiesModels with the same
     * position rules.
     */
    private val onLiabilitiesItemClickListener: OnItemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            LogHelper.e("l " + balanceSheetLiabilitiesModels[position].arrayModels.size)
            if (balanceSheetLiabilitiesModels[position].arrayModels.size > 0) {
                ApplicationLoader.getInstance().balanceSheetModels =
                    balanceSheetLiabilitiesModels[position].arrayModels

                val intent = Intent(
                    this@BalanceSheetActivity,
                    TrialBalanceDetailActivity::class.java
                )
                intent.putExtra("name", balanceSheetLiabilitiesModels[position].name)
                intent.putExtra(
                    "masterReservedName",
                    balanceSheetLiabilitiesModels[position].masterReserveName
                )
                intent.putExtra(
                    "isBalanceSheet",
                    true
                )
                ApplicationLoader.getInstance().partyName =
                    balanceSheetLiabilitiesModels[position].name
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                Utility.callActivity(this@BalanceSheetActivity, intent)
            }
        }
    }

    /**
     * The order matters here. The period is copied from ApplicationLoader before the year label
     * and the first request, and both adapters exist before callProfitAndLoss touches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_balance_sheet)

        setSupportActionBar(findViewById(R.id.toolbar))

        currentCalendar.time =
            ApplicationLoader.getInstance().currentCalendar.time

        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        val tvTitle: AutoResizeTextView = findViewById(R.id.tvTitle)
        tvTitle.text = resources.getString(R.string.str_balance_sheet)


        // The label is derived from currentCalendar, so it matches the period only while startDate
        // and endDate come from the same calendar.
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        val llLeft: LinearLayout = findViewById(R.id.llLeft)
        llLeft.setOnClickListener { onBackPressed() }

        val ivRight: ImageView = findViewById(R.id.ivRight)
        ivRight.setImageResource(R.drawable.ic_action_share)

        val llRight: LinearLayout = findViewById(R.id.llRight)
        llRight.setOnClickListener { shareReport() }

        val ivArrowLeft: ImageView = findViewById(R.id.ivArrowLeft)
        ivArrowLeft.setOnClickListener { decreaseYear() }

        val ivArrowRight: ImageView = findViewById(R.id.ivArrowRight)
        ivArrowRight.setOnClickListener { increaseYear() }

        balanceSheetAssetsAdapter = BalanceSheetAdapter(
            this@BalanceSheetActivity,
            balanceSheetAssetsModels, onAssetsItemClickListener
        )
        val recyclerViewAssets: RecyclerView = findViewById(R.id.recyclerViewAssets)
        recyclerViewAssets.layoutManager = LinearLayoutManager(
            this@BalanceSheetActivity
        )
        // Nested scrolling is switched off on both lists, so neither RecyclerView sends nested
        // scroll events to its parent.
        recyclerViewAssets.setNestedScrollingEnabled(false)
        recyclerViewAssets.adapter = balanceSheetAssetsAdapter

        balanceSheetLiabilitiesAdapter = BalanceSheetAdapter(
            this@BalanceSheetActivity,
            balanceSheetLiabilitiesModels, onLiabilitiesItemClickListener
        )
        val recyclerViewLiabilities: RecyclerView = findViewById(R.id.recyclerViewLiabilities)
        recyclerViewLiabilities.layoutManager = LinearLayoutManager(
            this@BalanceSheetActivity
        )
        recyclerViewLiabilities.setNestedScrollingEnabled(false)
        recyclerViewLiabilities.adapter = balanceSheetLiabilitiesAdapter

        val swipeToRefresh: SwipeRefreshLayout = findViewById(R.id.swipeToRefresh)
        // The spinner is cleared as soon as callProfitAndLoss returns. It does not wait for the
        // response callbacks, so it does not show how long the request takes.
        swipeToRefresh.setOnRefreshListener(
            SwipeRefreshLayout.OnRefreshListener {
                callProfitAndLoss()
                val swipeToRefresh: SwipeRefreshLayout =
                    findViewById(R.id.swipeToRefresh)
                swipeToRefresh.isRefreshing = false
            })



        callProfitAndLoss()
    }


    /**
     * Writes the given year text into tvDate. Both year arrows and onCreate use it.
     */
    private fun updateFinancialYear(financialYear: String) {
        val tvDate: TextView = findViewById(R.id.tvDate)
        tvDate.text = financialYear
    }


    /**
     * Shifts the year by one, then derives both dates and the label from the shifted calendar
     * before requesting again. For example, a calendar in 2023 becomes 2024, and the period
     * follows FinancialYearHelper's year for 2024. On 29 February the lenient Calendar rolls to 1
     * March of a non-leap year.
     */
    private fun increaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] + 1
        startDate =
            FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callProfitAndLoss()
    }

    /**
     * Works like increaseYear, but steps back one year. The request sent afterwards makes any
     * response still pending for the old year stale.
     */
    private fun decreaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
        startDate =
            FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callProfitAndLoss()
    }

    /**
     * Despite its name, this fetches the balance sheet report. It first empties both lists and
     * sets both totals to the formatted "0". Figures from the previous year are therefore never
     * shown while the new request is pending or after it fails.
     */
    private fun callProfitAndLoss() {

        balanceSheetAssetsModels.clear()
        balanceSheetLiabilitiesModels.clear()
        balanceSheetAssetsAdapter.notifyDataSetChanged()
        balanceSheetLiabilitiesAdapter.notifyDataSetChanged()

        var tvAssetsAmount: TextView = findViewById(R.id.tvAssetsAmount)
        tvAssetsAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")

        var tvLiabilitiesAmount: TextView = findViewById(R.id.tvLiabilitiesAmount)
        tvLiabilitiesAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")

        val jsonObjectRequest = JsonObject()
        jsonObjectRequest.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObjectRequest.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObjectRequest.addProperty("searchTerm", "")
        jsonObjectRequest.addProperty("startDate", startDate)
        jsonObjectRequest.addProperty("endDate", endDate)
        // Captured here so that onSuccess can tell whether the user changed the year after this
        // request left.
        val requestStartDate = startDate
        val requestEndDate = endDate



        ApiCallingHelper().callPostApi(
            this@BalanceSheetActivity,
            WebLinks.getUrl("Reports/getBalancesheetReports"),
            jsonObjectRequest,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObject: JSONObject = JSONObject(response)
                    val dataObject: JSONObject = jsonObject.getJSONObject("data")
                    // Drops a stale response. For example, if the user taps the right arrow twice,
                    // the first year's reply may arrive after startDate already holds the second
                    // year's date; it is ignored and the later request fills the lists. This check
                    // runs after "data" is read, so a reply without "data" throws before it.
                    if (requestStartDate != startDate || requestEndDate != endDate) return
                    // The lists are cleared again because two replies for the same dates, such as
                    // after a quick double refresh, would otherwise both append their rows.
                    balanceSheetAssetsModels.clear()
                    balanceSheetLiabilitiesModels.clear()

                    // The raw strings are kept in fields, and the same two values are formatted
                    // below: debitTotal under assets and creditTotal under liabilities.
                    debitTotal = JsonHelper.getString(dataObject, "debitTotal")
                    creditTotal = JsonHelper.getString(dataObject, "creditTotal")

                    var tvAssetsAmount: TextView = findViewById(R.id.tvAssetsAmount)
                    tvAssetsAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(
                        JsonHelper.getString(dataObject, "debitTotal")
                    )

                    var tvLiabilitiesAmount: TextView = findViewById(R.id.tvLiabilitiesAmount)
                    tvLiabilitiesAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(
                        JsonHelper.getString(dataObject, "creditTotal")
                    )


                    // Expects data.BalancesheetDetails to hold the balanceAssets and
                    // balanceLiabilities arrays. getJSONObject and getJSONArray throw
                    // JSONException when a key is missing, and that exception leaves onSuccess.
                    val balanceSheetObject: JSONObject =
                        dataObject.getJSONObject("BalancesheetDetails")


                    val jsonArrayAssets = balanceSheetObject.getJSONArray("balanceAssets")
                    val jsonArrayLiabilities = balanceSheetObject.getJSONArray("balanceLiabilities")

                    // Builds one top-level row for each asset entry with name, amount and
                    // masterReservedName. For example, {name:"Current Assets", amount:"500",
                    // assets:[{name:"Cash", amount:"200"}, {name:"Bank", amount:"300"}]} gives one
                    // row holding two child rows.
                    var i = 0
                    var size: Int = jsonArrayAssets.length()
                    while (i < size) {
                        val objectInside: JSONObject = jsonArrayAssets.getJSONObject(i)

                        val balanceSheetModel = BalanceSheetModel(
                            JsonHelper.getString(objectInside, "name"),
                            JsonHelper.getString(objectInside, "amount"),
                            JsonHelper.getString(objectInside, "masterReservedName")
                        )


                        // An entry without an "assets" key keeps whatever arrayModels
                        // BalanceSheetModel starts with. Tapping it then opens the detail screen
                        // only if that list is not empty.
                        if (objectInside.has("assets")) {

                            val childAssetsArray = objectInside.getJSONArray("assets")
                            val childAssetsArrayList: ArrayList<BalanceSheetModel> = ArrayList()

                            var j = 0
                            val childSize: Int = childAssetsArray.length()
                            while (j < childSize) {
                                val objectChildInsideAsset: JSONObject =
                                    childAssetsArray.getJSONObject(j)
                                // Child rows use the two-argument constructor, so they carry no
                                // masterReservedName from the response.
                                val childBalanceSheetModel = BalanceSheetModel(
                                    JsonHelper.getString(objectChildInsideAsset, "name"),
                                    JsonHelper.getString(objectChildInsideAsset, "amount")
                                )



                                childAssetsArrayList.add(childBalanceSheetModel)

                                j++
                            }

                            balanceSheetModel.arrayModels = childAssetsArrayList
                        }

                        balanceSheetAssetsModels.add(balanceSheetModel)

                        i++
                    }

                    // i and size are reused for the liabilities pass, which reads its children
                    // from the "liabilities" key, not "assets".
                    i = 0
                    size = jsonArrayLiabilities.length()
                    while (i < size) {
                        val objectInside: JSONObject = jsonArrayLiabilities.getJSONObject(i)

                        val balanceSheetModel = BalanceSheetModel(
                            JsonHelper.getString(objectInside, "name"),
                            JsonHelper.getString(objectInside, "amount"),
                            JsonHelper.getString(objectInside, "masterReservedName")
                        )

                        // Same child handling as for assets, under the side-specific key.
                        if (objectInside.has("liabilities")) {
                            val childLiabilitiesArray = objectInside.getJSONArray("liabilities")
                            val childLiabilitiesArrayList: ArrayList<BalanceSheetModel> =
                                ArrayList()

                            var j = 0
                            val childSize: Int = childLiabilitiesArray.length()
                            while (j < childSize) {
                                val objectChildInsideLiabilities: JSONObject =
                                    childLiabilitiesArray.getJSONObject(j)
                                val childBalanceSheetModel = BalanceSheetModel(
                                    JsonHelper.getString(objectChildInsideLiabilities, "name"),
                                    JsonHelper.getString(objectChildInsideLiabilities, "amount")
                                )

                                childLiabilitiesArrayList.add(childBalanceSheetModel)

                                j++
                            }

                            balanceSheetModel.arrayModels = childLiabilitiesArrayList
                        }

                        balanceSheetLiabilitiesModels.add(balanceSheetModel)

                        i++
                    }

                    // Both adapters are notified only once both lists are complete, so neither
                    // list is redrawn half-filled.
                    balanceSheetAssetsAdapter.notifyDataSetChanged()
                    balanceSheetLiabilitiesAdapter.notifyDataSetChanged()
                }

                // The lists were already emptied when the request started, so a failure leaves
                // both sides empty with zero totals.
                override fun onFailure(errorMessage: String) {

                    var tvAssetsAmount: TextView = findViewById(R.id.tvAssetsAmount)
                    tvAssetsAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")

                    var tvLiabilitiesAmount: TextView = findViewById(R.id.tvLiabilitiesAmount)
                    tvLiabilitiesAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                }
            })
    }


    /**
     * When checkPermissions returns false, this call does nothing more. onRequestPermissionsResult
     * calls shareReport again from permissionApprove. The request carries the current period, the
     * currency name and isPaid as the string "1" or "0".
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            val jsonObjectRequest = JsonObject()
            jsonObjectRequest.addProperty("startDate", startDate)
            jsonObjectRequest.addProperty("endDate", endDate)
            jsonObjectRequest.addProperty(
                "currencySymbol",
                LoginHelper.getInstance().userData.currencyName
            )
            jsonObjectRequest.addProperty("searchTerm", "")
            jsonObjectRequest.addProperty(
                "companyId",
                LoginHelper.getInstance().userData.companyId
            )
            jsonObjectRequest.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObjectRequest.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")

            ApiCallingHelper().callPostApi(
                this@BalanceSheetActivity,
                WebLinks.getUrl("PDFs/getPDFForBalancesheetReports"),
                jsonObjectRequest,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // The version check runs only after the server has answered. Below
                            // KitKat it shows a dialog and returns before the loader is shown, so
                            // there is nothing to dismiss.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ToastHelper.displayDialog(
                                    this@BalanceSheetActivity,
                                    resources.getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                                return
                            }
                            val jsonObject: JSONObject = JSONObject(response)
                            val dataObject: JSONObject = jsonObject.getJSONObject("data")


                            // The loader is dismissed in both conversion callbacks. Errors thrown
                            // while parsing the response or setting up the conversion also
                            // dismiss it and show an error.
                            LoadingHelper.getInstance().show(this@BalanceSheetActivity)
                            // The server's fileName is turned into a local path by FileHelper. The
                            // same path is written by the conversion and later handed to
                            // showPdfOptionDialog.
                            val filePath: String =
                                FileHelper.getPdfFilePath(JsonHelper.getString(dataObject, "fileName"))
                            Html2Pdf.Companion.Builder()
                                .context(this@BalanceSheetActivity)
                                .html(JsonHelper.getString(dataObject, "htmlString"))
                                .file(File(filePath))
                                .build()
                                .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                    override fun onSuccess() {
                                        LoadingHelper.getInstance().dismiss()
                                        showPdfOptionDialog(filePath)
                                    }

                                    override fun onFailed() {
                                        LoadingHelper.getInstance().dismiss()
                                        ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                    }
                                })
                        } catch (e: Exception) {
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
     * The selected index picks the action by position in group_of_sharepdf. At 0 it opens
     * ShowPdfActivity with the path under "ledgers", at 1 it shares, at 2 it prints and at 3 it
     * dismisses. Any other position does nothing.
     */
    fun showPdfOptionDialog(filePath: String?) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val listItems: Array<String> =
            resources.getStringArray(R.array.group_of_sharepdf)

        builder.setItems(listItems, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                when (i) {
                    0 -> {
                        val intent = Intent(
                            this@BalanceSheetActivity,
                            ShowPdfActivity::class.java
                        )
                        intent.putExtra("name", resources.getString(R.string.str_balance_sheet))
                        intent.putExtra("ledgers", filePath)
                        Utility.callActivity(this@BalanceSheetActivity, intent)
                    }

                    1 -> {
                        // The file is exposed through FileProvider with the authority from
                        // file_provider_authority. The read grant lets the receiving app open the
                        // content URI. filePath!! throws NullPointerException if the path is null.
                        val share = Intent(Intent.ACTION_SEND)
                        share.putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                this@BalanceSheetActivity, this@BalanceSheetActivity.resources.getString(
                                    R.string.file_provider_authority
                                ), File(filePath!!)
                            )
                        )
                        share.type = "application/pdf"
                        share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        share.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        startActivity(share)
                    }

                    2 -> {
                        // Keeps only the file name for the job name. For example,
                        // "/storage/x/BalanceSheet.pdf" has its last slash at index 9, so n is 10
                        // and the result is "BalanceSheet.pdf". With no slash, lastIndexOf gives
                        // -1, n is 0 and the whole string is used.
                        var printFileName: String = filePath!!
                        val n: Int = printFileName.lastIndexOf("/") + 1
                        printFileName = printFileName.substring(n)
                        val printManager =
                            getSystemService(PRINT_SERVICE) as PrintManager
                        // The file name is used as the print job name. MyPdfAdpater is given
                        // the full path to supply the pages, and any failure starting the job is
                        // only printed to the log.
                        val jobName: String = printFileName
                        try {
                            val printAdapter =
                                MyPdfAdpater(this@BalanceSheetActivity, filePath)
                            printManager.print(
                                jobName, printAdapter,
                                PrintAttributes.Builder().build()
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    3 -> {
                        // DialogInterface.OnClickListener declares this parameter nullable, so it
                        // is checked before dismissing.
                        if (di != null) {
                            di.dismiss()
                        }
                    }
                }
            }
        })
        // The dialog is kept in the field after it is created and shown.
        dialog = builder.create()
        if (dialog != null) {
            dialog!!.show()
        }
    }


    /**
     * The result is forwarded to PermissionHelper without checking requestCode here. On approval,
     * shareReport runs again, so the share flow resumes once the user grants storage access.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode, permissions,
            grantResults,
            object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {

                    shareReport()
                }
            })
    }

    /**
     * Back presses, including the toolbar's left button, go to Utility.killActivity without
     * calling super.onBackPressed.
     */
    public override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
