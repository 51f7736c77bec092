/*
 * Shows the outstanding sales vouchers of one party ledger as a paged list, with filtering,
 * refresh and a PDF export that can be viewed, shared or printed. callReceipt resets the paging
 * state and calls sendRequestFetchReceipt, which posts the party, date range, filter and offset
 * and appends the returned rows to receivableModels. The scroll listener advances the offset and
 * triggers further pages. fetchGeneration is shared by both paths so that responses or delayed
 * loads from before a reset are dropped. shareReport asks the server for HTML, converts it to a
 * PDF file and hands the path to showPdfOptionDialog.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ReceivableDetailsAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.FilterModel
import com.pelvara.livekeeping.models.ReceivableDetailsModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject
import java.io.File
import org.json.JSONObject

/**
 * Acts as the row click listener for its own adapter, so onItemClick receives positions into
 * receivableModels.
 */
class ReceivableDetailsActivity : AppCompatActivity(), OnItemClickListener {

    companion object {
        private const val PAGE_START = 1
        private var groupByAmount = "Gross"
    }
    /**
     * Holds the server's totalCounts, a record count rather than a page count, and is compared
     * against receivableModels.size to decide whether more rows exist.
     */
    var TOTAL_PAGES: Int = 0
    /**
     * Index of the last tapped row, used to read that row's guid and voucher number.
     */
    private var currentPosition = 0
    private var dialog: AlertDialog? = null
    /**
     * Set once the loaded rows reach the server total or a request fails; the scroll listener
     * reads it to stop asking for more.
     */
    var isLastPage = false
    /**
     * True from the moment a scroll load is scheduled until its response arrives, so the listener
     * does not queue a second load meanwhile.
     */
    var isLoading = false
    private lateinit var receivableAdapter: ReceivableDetailsAdapter
    /**
     * Row offset sent as startLimit; it grows by endLimit per scroll load, so requests ask for 0,
     * 15, 30 and so on.
     */
    var startLimit: Int = 0
    private var receivableModels = ArrayList<ReceivableDetailsModel>()
    /**
     * Passed as the last argument of callPostApi; it is true for a fresh fetch and false for
     * scroll loads.
     */
    var isLoader = true
    var currentPage = PAGE_START
    /**
     * Page size in rows, sent with every list request as endLimit.
     */
    val endLimit = 15
    private var startDate = ""
    private var endDate = ""
    private var searchTerm = ""
    private var totalSales = "0"
    private var amount = ""
    private var partyName = ""
    /**
     * Sent as filterBy in both the list and the PDF request; it becomes "Range" when a range
     * filter is chosen.
     */
    private var filterBy = "All"
    var onaccount = ""
    /**
     * Sent as rangeValue; it stays "0" for non-range filters and holds the chosen filter's value
     * for range filters.
     */
    private var isRange = "0"
    private var billArray: Array<String?> = arrayOf()
    /**
     * Filter options fetched once from the server and reused on later filter taps.
     */
    private var filterModels = ArrayList<FilterModel>()
    /**
     * Incremented by each callReceipt; requests and delayed loads capture it and do nothing if it
     * has changed by the time they run.
     */
    private var fetchGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receivable_details)
        // The partyLedgerName and amount extras are required; the !! throws if the launching
        // intent lacks them. The date extras are optional and stay empty otherwise.
        this.partyName = intent.getStringExtra("partyLedgerName")!!
        amount = intent.getStringExtra("amount")!!
        if(intent.hasExtra("startDate"))
         startDate = intent.getStringExtra("startDate")!!
        if(intent.hasExtra("endDate"))
            endDate = intent.getStringExtra("endDate")!!
        findViewById<TextView>(R.id.tvTitle).text = partyName
        findViewById<LinearLayout>(R.id.llRightOne).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivRightOne)
            .setImageResource(R.drawable.ic_action_filter)
        findViewById<LinearLayout>(R.id.llRightTwo).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivRightTwo)
            .setImageResource(R.drawable.ic_action_share)

        findViewById<LinearLayout>(R.id.llLeftOne).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.llRightOne).setOnClickListener { onClickFilter() }
        findViewById<LinearLayout>(R.id.llRightTwo).setOnClickListener { shareReport() }
        // The "date" extra is only formatted into the days label and is not sent to the server.
        findViewById<TextView>(R.id.tvDays).text =
            resources.getString(R.string.str_question_days, intent.getStringExtra("date"))

        receivableAdapter = ReceivableDetailsAdapter(this, receivableModels, this)
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = receivableAdapter
        // The listener reads paging state back through these overrides, so the activity fields
        // stay the single source of truth.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return this@ReceivableDetailsActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@ReceivableDetailsActivity.isLoading
            }

            // Moves the offset forward by one page and marks loading before the request is sent.
            // currentPage ends at PAGE_START + 1, so the response never takes the first-page
            // branch that reads totalCounts.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                isLoading = true
                startLimit += endLimit
                isLoader = false
                isLastPage = false
                currentPage += 1
                // The request runs one second later and only if no reset happened in between. A
                // refresh or filter change inside that second would otherwise append rows from the
                // old offset to the new list.
                val generation = fetchGeneration
                Handler().postDelayed({
                    if (generation == fetchGeneration) {
                        sendRequestFetchReceipt()
                    }
                }, 1000)
            }
        })
        // Starts a fresh fetch and hides the refresh spinner at once; the request's own loader
        // covers the wait.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            callReceipt()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }
        // Opens the voucher detail screen for the party's on-account balance, passing "On Account"
        // as both voucher number and bill type and an empty guid.
        findViewById<RelativeLayout>(R.id.rl_onaccount).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onaccount = "On Account"
                val intent = Intent(this@ReceivableDetailsActivity, OutStandingBillwiseVoucherDetailActivity::class.java)
                intent.putExtra("partyLedgerName", partyName)
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                intent.putExtra("isPayable", false)
                intent.putExtra("guid", "")
                intent.putExtra("voucherNumber",onaccount)
                intent.putExtra("billType", onaccount)
                Utility.callActivity(this@ReceivableDetailsActivity, intent)


            }

        })
        // The zero totals below are set after the fetch is started; the success handler overwrites
        // them with the server values.
        callReceipt()
        findViewById<TextView>(R.id.tvTotalAmount).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<TextView>(R.id.tvAmount).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Opens the bill-wise detail for the tapped row as an "Agst Ref" bill, identified by that
     * row's guid and voucher number.
     */
    override fun onItemClick(position: Int) {
        currentPosition = position
        val intent = Intent(this, OutStandingBillwiseVoucherDetailActivity::class.java)
        intent.putExtra("partyLedgerName", partyName)
        intent.putExtra("startDate", startDate)
        intent.putExtra("endDate", endDate)
        intent.putExtra("isPayable", false)
        intent.putExtra("guid",  receivableModels[currentPosition].guid)
        intent.putExtra("voucherNumber", receivableModels[currentPosition].voucherNumber)
        intent.putExtra("billType", "Agst Ref")
        Utility.callActivity(this, intent)
    }

    /**
     * Fetches the filter list only while the cache is empty; once filters are loaded, later taps
     * open the dialog directly.
     */
    private fun onClickFilter() {
        if (filterModels.size == 0) {
            callFilter()
        } else {
            openDialogFilter()
        }
    }
    /**
     * On failure nothing is cached and no dialog appears, so the next tap tries the request again.
     */
    private fun callFilter() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Dashboard/getFiltersForOutstandings"), jsonObject, object :
            ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // A response without a "filters" key leaves the cache empty, so the dialog opens
                // with no items and the next tap fetches again.
                val dataObject = JSONObject(response).getJSONObject("data")
                filterModels.clear()
                if (dataObject.has("filters")) {
                    val jsonArray = dataObject.getJSONArray("filters")
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        filterModels.add(FilterModel(JsonHelper.getString(obj, "name"), JsonHelper.getString(obj, "value"), JsonHelper.getString(obj, "isRange")))
                    }
                }
                openDialogFilter()
            }
            override fun onFailure(errorMessage: String) {
            }
        })
    }
    /**
     * Dialog items keep the order of filterModels, so the clicked index maps straight back to the
     * chosen model.
     */
    private fun openDialogFilter() {
        val billType = arrayOfNulls<String>(filterModels.size)
        for (position in filterModels.indices) {
            billType[position] = filterModels[position].name
        }
        val builder = AlertDialog.Builder(this)
        // A range of "0" marks a plain filter whose value goes into filterBy. Any other range
        // sends "Range" as filterBy with the value as rangeValue. Either choice restarts the list
        // from the first page.
        builder.setItems(billType) { dialog, which ->
            if (filterModels[which].range == "0") {
                filterBy = filterModels[which].value!!
                isRange = "0"
            } else {
                filterBy = "Range"
                isRange = filterModels[which].value!!
            }
            callReceipt()
        }
        val viewTitle = View.inflate(this, R.layout.dialog_title, null)
        viewTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_filter)
        builder.setCustomTitle(viewTitle)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Does nothing further unless both storage permissions are held. When they are approved later,
     * onRequestPermissionsResult calls this method again.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf<String>(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            // Uses the same party, dates, search and filter as the list request, without paging,
            // so the PDF covers the whole filtered result.
            val jsonObject = JsonObject()
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("searchTerm", searchTerm)
            jsonObject.addProperty("vouchersType", "Sales")
            jsonObject.addProperty("partyLedgerName", partyName)
            jsonObject.addProperty("startDate", startDate)
            jsonObject.addProperty("endDate", endDate)
            jsonObject.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid == true) "1" else "0")
            jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            jsonObject.addProperty("filterBy", filterBy)
            jsonObject.addProperty("rangeValue", isRange)
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFForOutstandingVouchersDetails"), jsonObject, object :
                ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Devices below KitKat get an explanatory dialog instead of a PDF.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            ToastHelper.displayDialog(this@ReceivableDetailsActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf))
                        } else {
                            // The server returns the file name and the report HTML; the HTML is
                            // rendered locally into a file at the path derived from that name.
                            val dataObject = JSONObject(response).getJSONObject("data")
                            // The loader shown here is dismissed in the conversion success and
                            // failure callbacks and in the catch block below, so no path leaves it
                            // on screen.
                            LoadingHelper.getInstance().show(this@ReceivableDetailsActivity)
                            val pdfFilePath = FileHelper.getPdfFilePath(JsonHelper.getString(dataObject, "fileName"))
                            Html2Pdf.Companion.Builder()
                                .context(this@ReceivableDetailsActivity)
                                .html(JsonHelper.getString(dataObject, "htmlString"))
                                .file(File(pdfFilePath))
                                .build()
                                .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                    override fun onSuccess() {
                                        LoadingHelper.getInstance().dismiss()
                                        showPdfOptionDialog(pdfFilePath)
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
                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
        }
    }

    /**
     * The option indexes follow the order of the group_of_sharepdf array: view, share, print, and
     * cancel.
     */
    fun showPdfOptionDialog(path: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        builder.setItems(
            resources.getStringArray(R.array.group_of_sharepdf),
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        val intentPView =
                            Intent(this@ReceivableDetailsActivity, ShowPdfActivity::class.java)
                        // Opens the in-app viewer with the file path in the "ledgers" extra.
                        intentPView.putExtra("name", "Sales Report")
                        intentPView.putExtra("ledgers", path)
                        Utility.callActivity(this@ReceivableDetailsActivity, intentPView)
                    }
                    1 -> {
                        // Shares the file through the app's FileProvider authority and grants read
                        // access to the receiving app, since a raw file path cannot be read by
                        // other apps.
                        val share = Intent(Intent.ACTION_SEND)
                        share.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(this,this.resources.getString(R.string.file_provider_authority),File(path)))
                        share.type = "application/pdf"
                        share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        share.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

                        startActivity(share)
                    }
                    2 -> {
                        // The print job name is the part of the path after the last "/", for
                        // example "report.pdf" for "/x/y/report.pdf".
                        val strFileName = path.substring(path.lastIndexOf("/") + 1)
                        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                        try {
                            val printDocumentAdapter = MyPdfAdpater(this@ReceivableDetailsActivity, path)
                            // The file name is passed as the print job name.
                            printManager.print(
                                strFileName,
                                printDocumentAdapter as PrintDocumentAdapter,
                                PrintAttributes.Builder().build()
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    // Here dialog is the listener's DialogInterface parameter, not the activity
                    // field.
                    3 -> dialog?.dismiss()
                }
            })
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Forwards the result to PermissionHelper, which calls permissionApprove when the storage
     * permissions are granted; that call restarts the export.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults,

            object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    shareReport()
                }
            })
    }
    private fun showBillEntries() {
        val jsonArray = receivableModels[currentPosition].entries
        billArray = arrayOfNulls(jsonArray.size)
        for (position in jsonArray.indices) {
            billArray[position] =  jsonArray[position].voucherDate + " | "+ jsonArray[position].parentType + " | " + Utility.getAbsoluteAmountInFormatDebitCredit(jsonArray[position].amount)
        }
        val builder = AlertDialog.Builder(this)
        builder.setItems(billArray) { _, which ->
            if(receivableModels[currentPosition].entries[which].parentType.toLowerCase() == "Journal".toLowerCase() ||
                receivableModels[currentPosition].entries[which].parentType.toLowerCase() == "Contra".toLowerCase()){
                val intentPV = Intent(this@ReceivableDetailsActivity, JournalVoucherDetailsActivity::class.java)
                intentPV.putExtra("guid", receivableModels[currentPosition].entries[which].guid)
                intentPV.putExtra("vouchersType", receivableModels[currentPosition].entries[which].parentType)
                intentPV.putExtra("voucherNumber", receivableModels[currentPosition].entries[which].voucherNumber)
                Utility.callActivity(this@ReceivableDetailsActivity, intentPV)
            } else if (receivableModels[currentPosition].entries[which].parentType.toLowerCase() == "Receipt".toLowerCase() ||
                receivableModels[currentPosition].entries[which].parentType.toLowerCase() == "Payment".toLowerCase()) {
                val intentPV = Intent(this@ReceivableDetailsActivity, ReceiptPaymentVoucherDetailsActivity::class.java)
                intentPV.putExtra("guid", receivableModels[currentPosition].entries[which].guid)
                intentPV.putExtra("vouchersType", receivableModels[currentPosition].entries[which].parentType)
                intentPV.putExtra("voucherNumber", receivableModels[currentPosition].entries[which].voucherNumber)
                Utility.callActivity(this@ReceivableDetailsActivity, intentPV)
            } else {
                val intentPV = Intent(this@ReceivableDetailsActivity, MasterPartyDetailsVoucherDetailsActivity::class.java)
                intentPV.putExtra("guid", receivableModels[currentPosition].entries[which].guid)
                intentPV.putExtra("vouchersType", receivableModels[currentPosition].entries[which].parentType)
                intentPV.putExtra("voucherNumber", receivableModels[currentPosition].entries[which].voucherNumber)
                Utility.callActivity(this@ReceivableDetailsActivity, intentPV)
            }
        }
        val inflater = layoutInflater
        val viewTitle = inflater.inflate(R.layout.dialog_title, null)
        viewTitle.findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.str_select_option)
        builder.setCustomTitle(viewTitle)
        builder.create().show()
    }

    /**
     * Bumping the generation first makes any in-flight response or pending delayed load stale
     * before the list is cleared. The paging state is then reset, and the next request starts at
     * offset 0 with the loader shown.
     */
    private fun callReceipt() {
        fetchGeneration++
        receivableModels.clear()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        sendRequestFetchReceipt()
    }
    /**
     * Reads startLimit, filterBy and isRange at call time, so callers set the paging and filter
     * fields before calling it.
     */
    fun sendRequestFetchReceipt() {
        val jsonObjectRequest = JsonObject()
        jsonObjectRequest.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObjectRequest.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObjectRequest.addProperty("startLimit", startLimit)
        jsonObjectRequest.addProperty("endLimit", endLimit)
        jsonObjectRequest.addProperty("searchTerm", searchTerm)
        jsonObjectRequest.addProperty("vouchersType", "Sales")
        jsonObjectRequest.addProperty("partyLedgerName", partyName)
        jsonObjectRequest.addProperty("startDate", startDate)
        jsonObjectRequest.addProperty("endDate", endDate)
        jsonObjectRequest.addProperty("filterBy", filterBy)
        jsonObjectRequest.addProperty("rangeValue", isRange)
        // Captured per request and compared in both callbacks; a mismatch means a reset happened
        // after this request was sent.
        val generation = fetchGeneration
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getOutstandingVouchersDetails"), jsonObjectRequest,

            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // A stale response returns before touching isLoading or the list. The reset
                    // that made it stale has already cleared isLoading.
                    if (generation != fetchGeneration) return
                    isLoading = false
                    val dataObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = dataObject.getJSONArray("outstanding")
                    // The loading footer is removed before new rows are appended and is added back
                    // below only if more rows remain.
                    receivableAdapter.removeLoadingFooter()
                    for (position in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.get(position) as JSONObject
                        val receivableDetailsModel = ReceivableDetailsModel(
                            JsonHelper.getString(jsonObject, "voucherNumber"),
                            JsonHelper.getString(jsonObject, "guid"),
                            JsonHelper.getString(jsonObject, "voucherDate"),
                            JsonHelper.getString(jsonObject, "DueDate"),
                            JsonHelper.getString(jsonObject, "noOfDays"),
                            JsonHelper.getString(jsonObject, "billClAmount")
                        )
                        receivableModels.add(receivableDetailsModel)
                    }
                    // The on-account amount is updated only when the response includes it;
                    // otherwise the previous value stays on screen.
                    if (dataObject.has("onAccountDetails")) {
                        val onAccountDetails = dataObject.getJSONObject("onAccountDetails")
                        findViewById<TextView>(R.id.tvAmount).text=
                        Utility.getAbsoluteAmountInFormatDebitCredit(onAccountDetails.getString("amount"))
                    }
                    totalSales = dataObject.getString("grandTotal")
                    findViewById<TextView>(R.id.tvTotalAmount).text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(totalSales)
                    // totalCounts is read only while currentPage is PAGE_START, which is the case
                    // only for the first response after callReceipt.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = dataObject.getInt("totalCounts")
                    }
                    // Example: with totalCounts 40, after the first page 15 rows are loaded, so
                    // the footer stays. After the third load all 40 rows are loaded, 40 is not
                    // greater than 40, and isLastPage is set. The inner else applies only if
                    // currentPage exceeds the record count.
                    if (TOTAL_PAGES > receivableModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            receivableAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            receivableAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        receivableAdapter.removeLoadingFooter()
                    }
                    // A full refresh is needed because rows were appended and the footer may have
                    // changed in the same pass.
                    receivableAdapter.notifyDataSetChanged()

                    // The no-data label is hidden on every response; an empty result shows neither
                    // the label nor the list.
                    findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    if (receivableModels.size == 0) {
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }
                // A failure stops further scroll loads and hides the list, but keeps the rows
                // already in receivableModels. It also resets the on-account amount to zero.
                override fun onFailure(errorMessage: String) {
                    if (generation != fetchGeneration) return
                    isLastPage = true
                    receivableAdapter.removeLoadingFooter()

                    findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    findViewById<TextView>(R.id.tvAmount).text=Utility.getAbsoluteAmountInFormatDebitCredit(0.0)
                }
            }, isLoader)
    }

    /**
     * Back presses, including the toolbar back button wired in onCreate, go through
     * Utility.killActivity rather than the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@ReceivableDetailsActivity)
    }

}
