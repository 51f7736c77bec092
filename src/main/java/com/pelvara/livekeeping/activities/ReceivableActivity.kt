/*
 * Shows the receivables outstanding for one financial year as a paged list, and can share the same
 * report as a PDF. onCreate first loads the ledger group names and only then calls callReceipt,
 * because the "All Receivable" request sends every group name. callReceipt, callReceiptForSearch
 * and the scroll listener's loadMoreItems all reach the Dashboard/getOutstandingDetails endpoint,
 * and they share startLimit, currentPage, TOTAL_PAGES, isLastPage and isLoading. Each reset
 * increments requestSeq and clears pageHandler, so late responses and delayed page fetches from an
 * earlier query are dropped. The year arrows, filter dialog, group dialog, search box and
 * swipe-to-refresh change the query fields and then reset the list.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.ReceivableAdapter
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
import com.pelvara.livekeeping.models.FilterModel
import com.pelvara.livekeeping.models.ReceivableModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_receivable.*
import kotlinx.android.synthetic.main.dialog_title.view.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the adapter's row click listener and the search view's query listener, so both callbacks
 * arrive as overrides on this activity.
 */
class ReceivableActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {

    private lateinit var receivableAdapter: ReceivableAdapter
    /**
     * The adapter is constructed with this same list instance, so every clear and add here is what
     * the adapter shows once notifyDataSetChanged is called.
     */
    private var receivableModels: ArrayList<ReceivableModel> = ArrayList()

    /**
     * Sent as rangeValue: "0" for a plain filter, or the chosen filter's value when that filter is
     * a range (filterBy is then "Range").
     */
    private var isRange = "0"

    /**
     * groupByAmount lives in the companion object, so it is shared by every instance, and
     * constructing any ReceivableActivity resets it to "Gross".
     */
    init {
        groupByAmount = "Gross"
    }

    /**
     * A separate Calendar instance; onCreate copies only its time from ApplicationLoader, so
     * moving the year here does not move the application's calendar.
     */
    private var currentCalendar = Calendar.getInstance()

    /**
     * Both dates start as ApplicationLoader's values and are recomputed in "yyyy-MM-dd" form
     * whenever the year arrows move currentCalendar.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Compared case-insensitively against "All Receivable" when a request is built; a match sends
     * all ledgerGroups entries, and anything else sends only this one name.
     */
    private var groupBy = "All Receivable"
    private var filterBy = "All"

    private var ledgerGroup = ""
    private var voucherType = ""

    /**
     * Only set from onQueryTextChange, to "" or to text longer than two characters, so one- and
     * two-character input never reaches the server.
     */
    private var searchTerm = ""


    private var period = ""


    private var totalSales = "0"
    /**
     * A cache of the server's filter list; onClickFilter fetches it only while it is empty.
     */
    private var filterModels: ArrayList<FilterModel> = ArrayList()

    /**
     * Holds the PDF options dialog so that its fourth option can dismiss it.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receivable)

        // Assigning time copies the instant into this activity's own Calendar instead of sharing
        // the application's object.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        ivRightOne.setImageResource(R.drawable.ic_action_search)
        ivRightTwo.setImageResource(R.drawable.ic_action_filter)
        ivRightThree.setImageResource(R.drawable.ic_action_share)

        // The toolbar back button goes through onBackPressed, so an open search or a set
        // ledgerGroup/voucherType is undone before the activity is closed.
        llLeftOne.setOnClickListener { onBackPressed() }

        ivArrowLeft.setOnClickListener { decreaseYear() }
        ivArrowRight.setOnClickListener { increaseYear() }

        tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))

        rlSearchByLedger.setOnClickListener { onClickLedgerGroups() }
        llRightOne.setOnClickListener { searchingView.showSearch(true) }
        llRightThree.setOnClickListener { shareReport() }
        llRightTwo.setOnClickListener { onClickFilter() }

        searchingView.background = resources.getDrawable(R.drawable.rectangle_theme_background)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)

        receivableAdapter = ReceivableAdapter(this, this.receivableModels, this)

        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = receivableAdapter

        // loadMoreItems always sets currentPage to PAGE_START and then adds one, so every
        // load-more request runs with currentPage 2, and only the first-page response sets
        // TOTAL_PAGES. startLimit advances by endLimit each time, for example 0, then 20, then 40.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                // isLoading stays true until a page response is handled, and the listener reads it
                // through isLoading().
                this@ReceivableActivity.isLoading = true
                isLoader = false
                this@ReceivableActivity.isLastPage = false
                currentPage += 1
                // Posted through pageHandler so that callReceipt and callReceiptForSearch can
                // cancel a pending fetch with removeCallbacksAndMessages before it runs against
                // the new query.
                pageHandler.postDelayed({ sendRequestFetchReceipt() }, 1000)
            }

            // Returns totalCounts from the first page response, which is a row count and not a
            // page count.
            override fun getTotalPageCount(): Int = TOTAL_PAGES

            override fun isLastPage(): Boolean = this@ReceivableActivity.isLastPage

            override fun isLoading(): Boolean = this@ReceivableActivity.isLoading
        })

        /*SwipeToRefresh*/
        swipeToRefresh.setOnRefreshListener {
            // The refresh indicator is cleared right after the request is sent, not when its
            // response arrives.
            callReceipt()
            swipeToRefresh.isRefreshing = false
        }

        /*Init*/
        tvGroupByValue.text = resources.getString(R.string.str_all_receivable)
        // The receivable list is not requested here directly: callGetLedgerGroups calls
        // callReceipt once the group names it needs are loaded.
        callGetLedgerGroups()
        tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Stores the financial year label and shows it under the fixed title.
     */
    private fun updateFinancialYear(period: String) {
        this.period = period
        tvTitle.text = resources.getString(R.string.str_receivable)
        tvDate.text = period
    }

    /**
     * Moves one year forward, recomputes the start and end dates from the shifted calendar,
     * updates the header and reloads the list from its first page.
     */
    private fun increaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] + 1
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")

        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callReceipt()
    }

    /**
     * Mirror of increaseYear, one year back.
     */
    private fun decreaseYear() {
        currentCalendar[Calendar.YEAR] = currentCalendar[Calendar.YEAR] - 1
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")

        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callReceipt()
    }

    /**
     * Passes the tapped row's credit value under the "date" key and its balance under "amount",
     * together with the current date range, to the details screen.
     */
    override fun onItemClick(position: Int) {
        val intent = Intent(this, ReceivableDetailsActivity::class.java)
        intent.putExtra("partyLedgerName", receivableModels[position].name)
        intent.putExtra("date", receivableModels[position].credit)
        intent.putExtra("amount", receivableModels[position].balance)
        intent.putExtra("startDate", startDate)
        intent.putExtra("endDate", endDate)
        Utility.callActivity(this, intent)
    }


    /**
     * An empty cache fetches filters first, and the callback opens the dialog. After that the
     * cached list is reused for the life of the activity.
     */
    private fun onClickFilter() {
        if (filterModels.size == 0) {
            callFilter()
        } else {
            openDialogFilter()
        }
    }

    private fun callFilter() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("company_id", LoginHelper.getInstance().userData.company_id)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Dashboard/getFiltersForOutstandings"), jsonObject, object : ApiCallingInterface {
            @Throws(JSONException::class)
            override fun onSuccess(response: String, message: String) {
                // A response without "data" makes getJSONObject throw JSONException, which the
                // @Throws annotation declares to the caller.
                val jsonObject = JSONObject(response).getJSONObject("data")

                // Cleared before refilling. If the response has no "filters" array, the list stays
                // empty and the next tap fetches again.
                filterModels.clear()
                if (jsonObject.has("filters")) {
                    val jsonArray = jsonObject.getJSONArray("filters")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectLedgers = jsonArray.getJSONObject(i)
                        filterModels.add(FilterModel(JsonHelper.getString(jsonObjectLedgers, "name"), JsonHelper.getString(jsonObjectLedgers, "value"), JsonHelper.getString(jsonObjectLedgers, "isRange")))
                    }
                }

                openDialogFilter()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }


    /**
     * Builds the dialog items from filterModels in order, so the clicked index i maps straight
     * back to filterModels[i].
     */
    private fun openDialogFilter() {
        val items = arrayOfNulls<String>(filterModels.size)
        for (i in filterModels.indices)
            items[i] = filterModels[i].name

        val builder = AlertDialog.Builder(this)
        builder.setItems(items) { _, i ->
            if (filterModels[i].range == "0") {
                filterBy = filterModels[i].value
                isRange = "0"
            } else {
                filterBy = "Range"
                isRange = filterModels[i].value
            }

            // Every choice reloads from the first page with the new filter.
            callReceipt()
        }

        val view = View.inflate(this, R.layout.dialog_title, null)
        view.tvTitle.setText(R.string.str_select_filter)
        builder.setCustomTitle(view)

        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Nothing is sent unless both storage permissions pass checkPermissions.
     * onRequestPermissionsResult calls this method again when PermissionHelper reports approval.
     */
    private fun shareReport() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        if (PermissionHelper.getInstance(this).checkPermissions(permissions)) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("outstandingType", "outstandingReceivable")
            jsonObject.addProperty("filterBy", filterBy)
            jsonObject.addProperty("startLimit", "0")
            // Asks for rows 0 through TOTAL_PAGES, the total count from the last first-page
            // response, so the PDF covers every row rather than one page of 20. isPaid and
            // currencySymbol are sent only with this request.
            jsonObject.addProperty("endLimit", TOTAL_PAGES)
            jsonObject.addProperty("searchTerm", searchTerm)
            jsonObject.addProperty("startDate", startDate)
            jsonObject.addProperty("endDate", endDate)
            jsonObject.addProperty("rangeValue", isRange)
            jsonObject.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            jsonObject.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)

            val jsonArrayGroupBy = JsonArray()
            // Same group rule as the list request: with three server groups, ledgerGroups has four
            // entries and all four are sent.
            if (groupBy.toLowerCase() == "All Receivable".toLowerCase()) {
                for (string in ledgerGroups) {
                    jsonArrayGroupBy.add(string)
                }
            } else {
                jsonArrayGroupBy.add(groupBy)
            }

            jsonObject.add("groupBy", jsonArrayGroupBy)

            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFForOutstandingDetails"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // PDF conversion runs only from API 19 (KITKAT) up; older devices get an
                        // explanatory dialog instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            val jsonObject = JSONObject(response).getJSONObject("data")
                            // The loading indicator is shown only after the response parses. Each
                            // path afterwards, whether success, failure or exception, dismisses
                            // it.
                            LoadingHelper.getInstance().show(this@ReceivableActivity)

                            // The server supplies both the file name, which FileHelper turns into
                            // a local path, and the HTML that Html2Pdf renders into that file.
                            val pdfFileName = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                            LogHelper.e("---" + pdfFileName)

                            Html2Pdf.Companion.Builder()
                                    .context(this@ReceivableActivity)
                                    .html(JsonHelper.getString(jsonObject, "htmlString"))
                                    .file(File(pdfFileName)).build().convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                        override fun onSuccess() {
                                            LoadingHelper.getInstance().dismiss()
                                            showPdfOptionDialog(pdfFileName)
                                        }

                                        override fun onFailed() {
                                            LoadingHelper.getInstance().dismiss()
                                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                                        }
                                    })
                        } else {
                            ToastHelper.displayDialog(this@ReceivableActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf))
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
     * Offers four actions by index on the written PDF: 0 opens it in ShowPdfActivity, 1 shares it,
     * 2 prints it and 3 closes the dialog.
     */
    fun showPdfOptionDialog(pdfFileName: String) {
        val builder = AlertDialog.Builder(this)

        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val animals = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(animals) { dialog, which ->
            when (which) {
                0 -> {

                    val intent = Intent(this, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", pdfFileName)
                    Utility.callActivity(this, intent)

                }
                1 -> {

                    val intent = Intent(Intent.ACTION_SEND)
                    // The file is exposed through the FileProvider authority from resources, so
                    // the receiving app gets a content URI instead of a file path.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, resources.getString(R.string.file_provider_authority), File(pdfFileName)))
                    intent.type = "application/pdf"
                    // Assigning flags replaces any existing flags, and addFlags then adds the
                    // persistable grant on top of the read grant.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(intent)
                }
                2 -> {
                    // Uses the text after the last "/" as the print job name; for
                    // "/a/b/report.pdf" this gives "report.pdf".
                    val jobName = pdfFileName.substring(pdfFileName.lastIndexOf("/") + 1)

                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {

                        val pda = MyPdfAdpater(this, pdfFileName)
                        // Any exception from building the adapter or starting the print job is
                        // only logged, so the dialog just closes.
                        printManager.print(jobName, pda, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                3 -> dialog?.dismiss()
            }
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Lets PermissionHelper interpret the result. Approval retries shareReport, which now passes
     * its permission check.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * Full reset to page one: it empties the shared list, cancels any delayed page fetch and
     * increments requestSeq so responses still in flight are ignored. It then sends the first
     * request with isLoader set to true.
     */
    private fun callReceipt() {
        receivableModels.clear()
        receivableAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        pageHandler.removeCallbacksAndMessages(null)
        requestSeq++

        isLoader = true
        isLoading = false
        isLastPage = false
        sendRequestFetchReceipt()
    }

    /**
     * Clears ledgerGroup and voucherType before showing the groups, so after a pick onBackPressed
     * skips both of those branches.
     */
    private fun onClickLedgerGroups() {
        ledgerGroup = ""
        voucherType = ""
        if (ledgerGroups.isNotEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setItems(ledgerGroups) { _, i ->
                groupBy = ledgerGroups[i]!!
                tvGroupByValue.text = ledgerGroups[i]
                callReceipt()
            }

            val view = layoutInflater.inflate(R.layout.dialog_title, null)
            view.tvTitle.setText(R.string.str_group_by)
            builder.setCustomTitle(view)
            val alertDialog = builder.create()
            alertDialog.show()

        } else
            callGetLedgerGroups()
    }

    /**
     * Index 0 is always the "All Receivable" string resource, and server group names follow from
     * index 1.
     */
    private var ledgerGroups = arrayOf<String?>()

    private fun callGetLedgerGroups() {
        // Set to the single "All Receivable" entry before the request, so the array is never empty
        // while the call is pending or after it fails.
        ledgerGroups = arrayOf(resources.getString(R.string.str_all_receivable))

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgerGroupsByMasters"), jsonObject, object : ApiCallingInterface {
            @Throws(JSONException::class)
            override fun onSuccess(response: String, message: String) {
                val jsonObject = JSONObject(response).getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("ledgerGroups")

                // One slot larger than the server array to keep index 0 for "All Receivable"; five
                // server groups give an array of six.
                ledgerGroups = arrayOfNulls(jsonArray.length() + 1)
                ledgerGroups[0] = resources.getString(R.string.str_all_receivable)
                for (i in 0 until jsonArray.length()) {
                    val jsonObjectLedgers = jsonArray.get(i) as JSONObject
                    ledgerGroups[i + 1] = JsonHelper.getString(jsonObjectLedgers, "ledgerName")
                }

                // The list is loaded only after the groups arrive, because the request sends them
                // in groupBy.
                callReceipt()
            }

            // On failure no receivable request is made, and the list stays empty until another
            // action calls callReceipt.
            override fun onFailure(errorMessage: String) {

            }
        })
    }

    /**
     * startLimit is the row offset sent to the server, and endLimit is the fixed page size of 20.
     */
    var startLimit = 0
    val endLimit = 20
    /**
     * Holds the response's totalCounts. It is compared with the number of loaded rows to decide
     * whether another page exists.
     */
    var TOTAL_PAGES = 0
    var currentPage = PAGE_START
    var isLastPage = false
    /**
     * Passed as the last argument of every getOutstandingDetails call. callReceipt sets it true,
     * while load-more and search text longer than two characters set it false.
     */
    var isLoader = true
    private var isLoading = false
    private val pageHandler = Handler()
    /**
     * Incremented by each reset. Each request captures the current value and discards its own
     * response if the value has changed since.
     */
    private var requestSeq = 0

    /**
     * Builds the request from the current filter, range, offset, search and date fields, so any
     * field changed after a reset is already included in the request.
     */
    fun sendRequestFetchReceipt() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("outstandingType", "outstandingReceivable")
        jsonObject.addProperty("filterBy", filterBy)
        jsonObject.addProperty("rangeValue", isRange)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)

        val jsonArrayGroupBy = JsonArray()
        if (groupBy.toLowerCase() == "All Receivable".toLowerCase()) {
            for (string in ledgerGroups) {
                jsonArrayGroupBy.add(string)
            }
        } else {
            jsonArrayGroupBy.add(groupBy)
        }

        jsonObject.add("groupBy", jsonArrayGroupBy)

        // Captured when the request is sent, not when the response arrives. A search sent as seq 5
        // and answered after a reset to 6 is dropped.
        val seq = requestSeq
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Dashboard/getOutstandingDetails"), jsonObject, object : ApiCallingInterface {
            @Throws(JSONException::class)
            override fun onSuccess(response: String, message: String) {
                if (seq != requestSeq) return
                isLoading = false
				
				val jsonObject = JSONObject(response).getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("outstanding")
				
				// Any footer from the previous page is removed before rows are appended, and it is
				// added back below only if more rows remain.
				receivableAdapter.removeLoadingFooter()
                for (i in 0 until jsonArray.length()) {

                    val jsonObjectReceipt = jsonArray.get(i) as JSONObject
                    receivableModels.add(ReceivableModel(JsonHelper.getString(jsonObjectReceipt, "name"), JsonHelper.getString(jsonObjectReceipt, "credit"), JsonHelper.getString(jsonObjectReceipt, "creditRs"), JsonHelper.getString(jsonObjectReceipt, "balance")))
                }

                tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(JsonHelper.getString(jsonObject, "grandTotal"))
                // The label shows the formatted grand total, while totalSales keeps the raw
                // string.
                totalSales = JsonHelper.getString(jsonObject, "grandTotal")

				// currentPage is 1 only for a request sent right after a reset, so later pages
				// never overwrite the total count.
				if (currentPage == PAGE_START) {

                    TOTAL_PAGES = jsonObject.getInt("totalCounts")
                }

                // With totalCounts 45: the first page gives 20 rows and a footer, the second gives
                // 40 rows and a footer, and the third gives 45 rows, so 45 > 45 fails and
                // isLastPage becomes true.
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

                receivableAdapter.notifyDataSetChanged()
                // An empty result swaps the list for the no-data text, and any rows bring the list
                // back.
                if (receivableModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }

            override fun onFailure(errorMessage: String) {
                if (seq != requestSeq) return
                tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                totalSales = "0"

                // After a failure paging stops until callReceipt or callReceiptForSearch resets
                // isLastPage.
                isLastPage = true
                receivableAdapter.removeLoadingFooter()
                tvNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }, isLoader)
    }




    /*SearchingView*/
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Same reset as callReceipt except that isLoader is left as the caller set it. This method
     * builds and sends its own request instead of calling sendRequestFetchReceipt.
     */
    private fun callReceiptForSearch() {
        receivableModels.clear()
        receivableAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        pageHandler.removeCallbacksAndMessages(null)
        requestSeq++
        isLoading = false
        isLastPage = false

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("outstandingType", "outstandingReceivable")
        jsonObject.addProperty("filterBy", filterBy)
        jsonObject.addProperty("rangeValue", isRange)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)

        val jsonArrayGroupBy = JsonArray()
        if (groupBy.toLowerCase() == "All Receivable".toLowerCase()) {
            for (string in ledgerGroups) {
                jsonArrayGroupBy.add(string)
            }
        } else {
            jsonArrayGroupBy.add(groupBy)
        }

        jsonObject.add("groupBy", jsonArrayGroupBy)


        val seq = requestSeq
        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Dashboard/getOutstandingDetails"), jsonObject, object : ApiCallingInterface {
            @Throws(JSONException::class)
            override fun onSuccess(response: String, message: String) {
                if (seq != requestSeq) return
                // The list is cleared again when the response arrives, so each search replaces the
                // rows instead of appending. When responses overlap, only the latest request's
                // response is used.
                receivableModels.clear()
                receivableAdapter.notifyDataSetChanged()

                isLoading = false

				val jsonObject = JSONObject(response).getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("outstanding")
				
				receivableAdapter.removeLoadingFooter()
				
                for (i in 0 until jsonArray.length()) {
                    val jsonObjectReceipt = jsonArray.get(i) as JSONObject
                    receivableModels.add(ReceivableModel(JsonHelper.getString(jsonObjectReceipt, "name"), JsonHelper.getString(jsonObjectReceipt, "credit"), JsonHelper.getString(jsonObjectReceipt, "creditRs"), JsonHelper.getString(jsonObjectReceipt, "balance")))
                }

                tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(JsonHelper.getString(jsonObject, "grandTotal"))
                totalSales = JsonHelper.getString(jsonObject, "grandTotal")

				if (currentPage == PAGE_START) {

                    TOTAL_PAGES = jsonObject.getInt("totalCounts")
                }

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

                receivableAdapter.notifyDataSetChanged()
                if (receivableModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }

            // A stale failure is ignored like a stale success. A current one zeroes the total,
            // stops paging and shows the no-data text.
            override fun onFailure(errorMessage: String) {
                if (seq != requestSeq) return
                tvTotalAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit("0")
                totalSales = "0"

                isLastPage = true
                receivableAdapter.removeLoadingFooter()
                tvNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }, isLoader)
    }

    /**
     * Returning false only for empty text and true in the other cases is how this listener answers
     * SearchingViewTwo.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            searchTerm = ""
            callReceiptForSearch()
            // Set after the request has been sent, so clearing the search sends its request with
            // the previous isLoader value and the next one uses true.
            isLoader = true
            return false
        } else if (newText.length > 2) {
            isLoader = false
            searchTerm = newText
            callReceiptForSearch()
            return true
        }
        return true
    }

    /**
     * The checks run in order: an open search is closed first, then a set ledgerGroup or
     * voucherType is cleared and reloaded, and only then is the activity closed.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen) {
            searchingView.closeSearch()
        } else {
            if (ledgerGroup.isNotEmpty()) {

                // Resets groupBy to the ledger group label and restores groupByAmount to "Gross"
                // before reloading.
                groupBy = resources.getString(R.string.str_ledger_group)
                ledgerGroup = ""

                tvGroupByValue.text = resources.getString(R.string.str_ledger_group)
                groupByAmount = "Gross"
                callReceipt()

            } else if (voucherType.isNotEmpty()) {
                groupBy = resources.getString(R.string.str_voucher_type)
                voucherType = ""
                callReceipt()
            } else {
                Utility.killActivity(this)
            }
        }
    }

    /**
     * PAGE_START marks the first page, and groupByAmount is shared by every instance of the
     * activity.
     */
    companion object {
        private const val PAGE_START = 1
        private var groupByAmount = "Gross"
    }
}
