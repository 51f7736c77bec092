/*
 * Shows one financial year of outstanding payables for the logged-in company as a list that the
 * server returns 20 rows at a time, with search, filters, ledger-group choice and a shared PDF
 * report. onCreate takes the date range from ApplicationLoader and calls callGetLedgerGroups. When
 * that call succeeds, callReceipt resets the paging state and sendRequestFetchReceipt asks for the
 * first page. A change of year, filter or group, and a pull-to-refresh, all reload through
 * callReceipt. The scroll listener appends later pages, and typing in the search box reloads
 * through callReceiptForSearch. Every request reads the same fields (filterBy, isRange, groupBy,
 * searchTerm, startDate, endDate), so each one has to be set before the reload that should use it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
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

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PayableAdapter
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
import com.pelvara.livekeeping.models.PayableModel
import com.pelvara.livekeeping.pdf.CustomPrintManager
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar

import org.json.JSONObject

/**
 * Acts as the row-click listener passed to PayableAdapter and as the query listener of the search
 * view.
 */
class PayableActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {

    /**
     * Holds the server's totalCounts, read only while currentPage equals PAGE_START; the paging
     * checks compare it with payableModels.size and with currentPage, and shareReport sends it as
     * endLimit.
     */
    var TOTAL_PAGES: Int = 0
    /**
     * Page size sent as endLimit. Each load-more moves startLimit forward by this amount, so the
     * offsets run 0, 20, 40 and so on.
     */
    val endLimit = 20
    /**
     * Set to PAGE_START on every reload and to PAGE_START + 1 on every load-more, so it only tells
     * the first page apart from the later ones.
     */
    var currentPage = PAGE_START
    /**
     * Reported to PaginationScrollListener; set once the loaded rows reach TOTAL_PAGES or a
     * request fails.
     */
    var isLastPage = false
    /**
     * Set while a load-more is waiting or in flight, and cleared when the response arrives.
     */
    var isLoading = false
    /**
     * Passed as the last argument of every list request. callReceipt sets it true; load-more and
     * searches of three or more characters set it false.
     */
    var isLoader = true
    /**
     * Row offset of the next request. It is reset to 0 on each reload.
     */
    var startLimit = 0

    /**
     * Holds the PDF options dialog so that its last option can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * A separate Calendar instance, so moving the year here leaves ApplicationLoader's own
     * calendar unchanged.
     */
    private var currentCalendar = Calendar.getInstance()
    /**
     * Filled by the first filter request and reused after that, so the server is asked for filters
     * only while this list is empty.
     */
    private var filterModels = arrayListOf<FilterModel>()
    /**
     * Slot 0 holds the all-payable label and the later slots hold the server's ledger names. The
     * array feeds both the group dialog and the groupBy list of each request.
     */
    private var ledgerGroups = arrayOf<String?>()
    private var payableModels = arrayListOf<PayableModel>()
    private lateinit var payableAdapter: PayableAdapter

    private var endDate = ""
    /**
     * "Range" when a range filter is chosen; otherwise the value of the chosen filter.
     */
    private var filterBy = "All"
    /**
     * When this equals "All Payable", ignoring case, every ledgerGroups entry is sent; otherwise
     * only this name.
     */
    private var groupBy = "All Payable"
    /**
     * Sent as rangeValue. It is "0" for a plain filter and holds the filter's value for a range
     * filter.
     */
    private var isRange = "0"
    private var ledgerGroup = ""
    private var period = ""
    private var searchTerm = ""
    private var startDate = ""
    /**
     * Last grandTotal string from the server, or "0" after a failed request.
     */
    private var totalSales = "0"
    private var voucherType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payable)

        // Copies only the time into the local calendar, so the year arrows start from the app-wide
        // year without changing it.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        // Sets the header label and stores it in period before any data loads.
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        findViewById<ImageView>(R.id.ivRightOne).setImageResource(R.drawable.ic_action_search)
        findViewById<ImageView>(R.id.ivRightTwo).setImageResource(R.drawable.ic_action_filter)
        findViewById<ImageView>(R.id.ivRightThree).setImageResource(R.drawable.ic_action_share)

        findViewById<LinearLayout>(R.id.llLeftOne).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.ivArrowLeft).setOnClickListener { decreaseYear() }
        findViewById<ImageView>(R.id.ivArrowRight).setOnClickListener { increaseYear() }

        // The total shows zero until the first successful response replaces it.
        findViewById<TextView>(R.id.tvTotalAmount).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
        findViewById<RelativeLayout>(R.id.rlSearchByLedger).setOnClickListener { onClickLedgerGroups() }
        findViewById<LinearLayout>(R.id.llRightOne).setOnClickListener { findViewById<SearchingViewTwo>(R.id.searchingView).showSearch(true) }
        findViewById<LinearLayout>(R.id.llRightThree).setOnClickListener { shareReport() }
        findViewById<LinearLayout>(R.id.llRightTwo).setOnClickListener { onClickFilter() }

        findViewById<SearchingViewTwo>(R.id.searchingView).setBackground(resources.getDrawable(R.drawable.rectangle_theme_background))
        findViewById<SearchingViewTwo>(R.id.searchingView).setOnQueryTextListener(this)
        findViewById<SearchingViewTwo>(R.id.searchingView).setOpenSearchStartup(false)

        // The adapter is given the same payableModels list, so every clear or add below must be
        // followed by notifyDataSetChanged.
        payableAdapter = PayableAdapter(this, payableModels, this)

        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
            setDrawable(resources.getDrawable(R.drawable.list_bar))
        })
        findViewById<RecyclerView>(R.id.recyclerView).adapter = payableAdapter
        // The listener reads TOTAL_PAGES, isLastPage and isLoading through these overrides and
        // calls loadMoreItems when more rows are wanted.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount(): Int = TOTAL_PAGES
            override fun isLastPage(): Boolean = isLastPage
            override fun isLoading(): Boolean = isLoading

            override fun loadMoreItems() {
                // currentPage is reset and then incremented, so it is always 2 here. Because of
                // that, TOTAL_PAGES from the first page is never read again during load-more.
                currentPage = PAGE_START
                startLimit += endLimit
                // isLoading is set before the delay, so the listener sees a load in progress
                // during the one-second wait as well as during the request.
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage += 1

                // Fetches the next page after a 1000 ms delay, at the startLimit already advanced
                // above.
                Handler().postDelayed({
                    sendRequestFetchReceipt()
                }, 1000)
            }
        })

        // The refresh spinner is cleared as soon as the request starts, not when the response
        // arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            callReceipt()
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }

        // The first list load happens only after this call succeeds, through its callReceipt.
        callGetLedgerGroups()
        findViewById<TextView>(R.id.tvTotalAmount).text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * The title is always the payable string; only the date line and period change with the year.
     */
    private fun updateFinancialYear(financialYear: String) {
        period = financialYear
        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.str_payable)
        findViewById<TextView>(R.id.tvDate).text = financialYear
    }

    /**
     * Moves the calendar forward one year and rebuilds startDate and endDate as yyyy-MM-dd through
     * FinancialYearHelper. It then reloads the list from the first page.
     */
    private fun increaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar[Calendar.YEAR] + 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callReceipt()
    }

    /**
     * Same as increaseYear, moving the calendar back one year.
     */
    private fun decreaseYear() {
        currentCalendar.set(Calendar.YEAR, currentCalendar[Calendar.YEAR] - 1)
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        callReceipt()
    }

    /**
     * position indexes payableModels directly. The details screen gets the row's name, credit and
     * balance along with the current date range.
     */
    override fun onItemClick(position: Int) {
        Utility.callActivity(
            this, Intent(this, PayableDetailsActivity::class.java).apply {
                putExtra("partyLedgerName", payableModels[position].name)
                putExtra("date", payableModels[position].credit)
                putExtra("amount", payableModels[position].balance)
                putExtra("startDate", startDate)
                putExtra("endDate", endDate)
            }
        )
    }

    /**
     * Only the first tap fetches filters; later taps open the dialog from the cached list.
     */
    private fun onClickFilter() {
        if (0 == filterModels.size) {
            callFilter()
        } else {
            openDialogFilter()
        }
    }

    /**
     * Sends the user and company ids. On success it rebuilds filterModels from data.filters and
     * opens the dialog; a failure does nothing.
     */
    private fun callFilter() {
        val jsonObject = JsonObject().apply {
            addProperty("userId", LoginHelper.getInstance().userData.userId)
            addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        }

        ApiCallingHelper().callPostApi(
            this@PayableActivity, WebLinks.getUrl("Dashboard/getFiltersForOutstandings"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObject = JSONObject(response).getJSONObject("data")

                    // The list is cleared before it is refilled, so repeated calls do not add
                    // duplicates. If the response has no "filters" key, the dialog opens with no
                    // items.
                    filterModels.clear()
                    if (jsonObject.has("filters")) {
                        val jsonArray = jsonObject.getJSONArray("filters")
                        var i = 0
                        while (i < jsonArray.length()) {
                            val jsonObject1 = jsonArray.getJSONObject(i)
                            filterModels.add(
                                FilterModel(
                                    JsonHelper.getString(jsonObject1, "name"),
                                    JsonHelper.getString(jsonObject1, "value"),
                                    JsonHelper.getString(jsonObject1, "isRange")
                                )
                            )
                            i++
                        }
                    }
                    openDialogFilter()
                }

                override fun onFailure(errorMessage: String) {}
            })
    }

    /**
     * Copies the filter names into a plain array, in the same order as filterModels, so a dialog
     * index maps straight back to its model.
     */
    private fun openDialogFilter() {
        val items = arrayOfNulls<String>(filterModels.size)
        var i = 0
        val length = filterModels.size
        while (i < length) {
            items[i] = filterModels[i].name
            i++
        }

        val alertDialogBuilder = AlertDialog.Builder(this).apply {
            setItems(items) { _, i ->
                if (filterModels[i].range == "0") {
                    filterBy = filterModels[i].value
                    isRange = "0"
                } else {
                    filterBy = "Range"
                    isRange = filterModels[i].value
                }
                // Every choice reloads from the first page with the new filter fields.
                callReceipt()
            }

            setCustomTitle(View.inflate(this@PayableActivity, R.layout.dialog_title, null).apply {
                findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_filter)
            })
        }

        alertDialogBuilder.create().show()
    }

    /**
     * Builds the report only when checkPermissions returns true. Otherwise
     * onRequestPermissionsResult calls this method again once the permission is granted.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            val jsonObject = JsonObject().apply {
                addProperty("userId", LoginHelper.getInstance().userData.userId)
                addProperty("companyId", LoginHelper.getInstance().userData.companyId)
                addProperty("outstandingType", "outstandingPayable")
                addProperty("filterBy", filterBy)
                addProperty("rangeValue", isRange)
                // Asks for rows from 0 up to TOTAL_PAGES. For example, a totalCounts of 57 from
                // the first page requests 57 rows, so the report is not cut to one page.
                addProperty("startLimit", "0")
                addProperty("endLimit", TOTAL_PAGES)
                addProperty("searchTerm", searchTerm)
                addProperty("startDate", startDate)
                addProperty("endDate", endDate)
                // isPaid and currencySymbol are sent only with the report request, not with the
                // list requests.
                addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
                addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            }

            val jsonArray = JsonArray()
            // Builds the same groupBy list as sendRequestFetchReceipt, so the report matches the
            // grouping of the list on screen.
            if (groupBy.lowercase() == "All Payable".lowercase()) {
                var i = 0
                val length = ledgerGroups.size
                while (i < length) {
                    jsonArray.add(ledgerGroups[i])
                    i++
                }
            } else {
                jsonArray.add(groupBy)
            }
            jsonObject.add("groupBy", jsonArray)

            ApiCallingHelper().callPostApi(
                this@PayableActivity, WebLinks.getUrl("PDFs/getPDFForOutstandingDetails"),
                jsonObject, object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        try {
                            // Devices below API 19 get a dialog and no conversion.
                            if (Build.VERSION.SDK_INT < 19) {
                                ToastHelper.displayDialog(
                                    this@PayableActivity,
                                    resources.getString(R.string.str_your_phone_not_support_create_pdf)
                                )
                            } else {
                                val jsonObject = JSONObject(response).getJSONObject("data")
                                // The loading view stays up through the PDF conversion and is
                                // dismissed on success, on failure and in the catch block.
                                LoadingHelper.getInstance().show(this@PayableActivity)
                                val pdfFilePath =
                                    FileHelper.getPdfFilePath(
                                        JsonHelper.getString(
                                            jsonObject,
                                            "fileName"
                                        )
                                    )
                                // Renders the server's htmlString into the file named by fileName,
                                // and opens the options dialog only after the file is written.
                                Html2Pdf.Companion.Builder().context(this@PayableActivity).html(
                                    JsonHelper.getString(
                                        jsonObject,
                                        "htmlString"
                                    )
                                ).file(File(pdfFilePath)).build().convertToPdf(object :
                                    Html2Pdf.OnCompleteConversion {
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
                            // Parse errors in the response are logged and reported to the user.
                            LogHelper.e(e.message)
                            LoadingHelper.getInstance().dismiss()
                            ToastHelper.displayInfo(R.string.str_error_saving_pdf)
                        }
                    }

                    // A failed report request shows the server's message and creates no file.
                    override fun onFailure(errorMessage: String) {
                        ToastHelper.displayInfo(errorMessage)
                    }
                })
        }
    }

    /**
     * The dialog's choices come from R.array.group_of_sharepdf, and the index order below must
     * match that array: 0 opens the file, 1 sends it, 2 prints it, 3 closes the dialog.
     */
    fun showPdfOptionDialog(filePath: String) {
        val alertDialogBuilder = AlertDialog.Builder(this).apply {
            setTitle(resources.getString(R.string.str_choose_your_options))
            setItems(
                resources.getStringArray(R.array.group_of_sharepdf)
            ) { dialog, which ->
                when (which) {
                    0 -> {
                        Utility.callActivity(this@PayableActivity, Intent(this@PayableActivity, ShowPdfActivity::class.java).apply {
                            putExtra("name", "Sales Report")
                            putExtra("ledgers", filePath)
                        })
                    }
                    1 -> {
                        // The file goes out through a FileProvider content URI under the app's
                        // authority string, with read permission granted to the receiving app.
                        startActivity(Intent(Intent.ACTION_SEND).apply {
                            putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(
                                    this@PayableActivity,
                                    resources.getString(
                                        R.string.file_provider_authority
                                    ),
                                    File(filePath)
                                )
                            )
                            type = "application/pdf"
                            // Setting flags replaces any flags already on the intent, so the
                            // persistable flag has to be added after this line.
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        })
                    }
                    2 -> {
                        CustomPrintManager.getInstance(this@PayableActivity, filePath).PrintingServices()
                    }
                    3 -> {
                        // Relies on the dialog field, which holds this same dialog once it has
                        // been created below.
                        dialog?.dismiss()
                    }
                }
            }
        }

        // The dialog is stored in the field before it is shown, so option 3 can dismiss it.
        dialog = alertDialogBuilder.create().also { alertDialog ->
            if (alertDialog != null) {
                alertDialog.show()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to PermissionHelper, which calls permissionApprove to retry
        // shareReport.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode, permissions, grantResults,
            object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    shareReport()
                }
            })
    }

    /**
     * Every full reload goes through here: it empties the list, returns paging to offset 0 on the
     * first page with the loader shown, and fetches.
     */
    private fun callReceipt() {
        payableModels.clear()
        payableAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        sendRequestFetchReceipt()
    }

    /**
     * Clears ledgerGroup and voucherType, then shows the group list when it has entries. Choosing
     * one sets groupBy and its label and reloads.
     */
    private fun onClickLedgerGroups() {
        ledgerGroup = ""
        voucherType = ""

        if (0 != ledgerGroups.size) {
            val alertDialogBuilder = AlertDialog.Builder(this).apply {
                setItems(ledgerGroups) { _, i ->
                    groupBy = ledgerGroups[i]!!
                    findViewById<TextView>(R.id.tvGroupByValue).text = ledgerGroups[i]
                    callReceipt()
                }

                setCustomTitle(View.inflate(this@PayableActivity, R.layout.dialog_title, null).apply {
                    findViewById<TextView>(R.id.tvTitle).setText(R.string.str_group_by)
                })
            }
            alertDialogBuilder.create().show()
        } else {
            callGetLedgerGroups()
        }
    }

    /**
     * Sets ledgerGroups to the single all-payable label before the request, so the dialog and the
     * groupBy list still have that entry if the request fails. On failure the list is not loaded
     * at all.
     */
    private fun callGetLedgerGroups() {
        ledgerGroups = arrayOf<String?>(resources.getString(R.string.str_all_payable))

        val jsonObject = JsonObject().apply {
            addProperty("userId", LoginHelper.getInstance().userData.userId)
            addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            addProperty("searchTerm", "")
        }

        ApiCallingHelper().callPostApi(
            this@PayableActivity, WebLinks.getUrl("Ledgers/ledgerGroupsByMasters"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObject = JSONObject(response).getJSONObject("data")

                    val jsonArray = jsonObject.getJSONArray("ledgerGroups")
                    // One extra slot for the label. For example, 3 server groups give an array of
                    // 4: the label, then the three names.
                    ledgerGroups = arrayOfNulls(jsonArray.length() + 1)
                    ledgerGroups[0] = resources.getString(R.string.str_all_payable)

                    var i = 0
                    val length = jsonArray.length()
                    while (i < length) {
                        // Slot 0 holds the "all payable" entry, so entries shift by one
                        val jsonObject1 = jsonArray[i] as JSONObject
                        // The pre-increment moves the loop forward and picks the target slot in
                        // one step: the entry read at index 0 is written to slot 1.
                        ledgerGroups[++i] =
                            JsonHelper.getString(jsonObject1, "ledgerName")
                    }

                    // Loads the list only after the groups arrive, because the groupBy list
                    // depends on them.
                    callReceipt()
                }

                override fun onFailure(errorMessage: String) {}
            })
    }

    /**
     * Fetches one page at startLimit and appends its rows to payableModels. Earlier rows are
     * kept.
     */
    fun sendRequestFetchReceipt() {
        val jsonObject = JsonObject().apply {
            addProperty("userId", LoginHelper.getInstance().userData.userId)
            addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            addProperty("outstandingType", "outstandingPayable")
            addProperty("filterBy", filterBy)
            addProperty("rangeValue", isRange)
            addProperty("startLimit", startLimit)
            addProperty("endLimit", endLimit)
            addProperty("searchTerm", searchTerm)
            addProperty("startDate", startDate)
            addProperty("endDate", endDate)
        }

        val jsonArray = JsonArray()
        // In the all-payable case the array also carries slot 0, the all-payable label itself,
        // followed by every ledger name.
        if (groupBy.lowercase() == "All Payable".lowercase()) {
            var i = 0
            val length = ledgerGroups.size
            while (i < length) {
                jsonArray.add(ledgerGroups[i])
                i++
            }
        } else {
            jsonArray.add(groupBy)
        }
        jsonObject.add("groupBy", jsonArray)

        ApiCallingHelper().callPostApi(
            this@PayableActivity, WebLinks.getUrl("Dashboard/getOutstandingDetails"), jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Cleared first, so the scroll listener can ask for the next page once this
                    // response is handled.
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")

                    val jsonArray = jsonObject.getJSONArray("outstanding")

                    // The footer is removed before the new rows are added, and added back below
                    // only if more rows remain.
                    payableAdapter.removeLoadingFooter()
                    var i = 0
                    val length = jsonArray.length()
                    while (i < length) {
                        val jsonObject1 = jsonArray[i] as JSONObject
                        payableModels.add(
                            PayableModel(
                                JsonHelper.getString(jsonObject1, "name"),
                                JsonHelper.getString(jsonObject1, "credit"),
                                JsonHelper.getString(jsonObject1, "creditRs"),
                                jsonObject1.getString("balance")
                            )
                        )
                        i++
                    }

                    // Each page replaces the displayed total with the grandTotal of that response.
                    findViewById<TextView>(R.id.tvTotalAmount).text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("grandTotal"))
                    totalSales = jsonObject.getString("grandTotal")

                    // TOTAL_PAGES is read only from the first page of a reload.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }

                    // For example, with totalCounts 45: after the first page, 45 > 20 and the
                    // footer is added; after the next, 45 > 40 and it is added again; at 45 rows,
                    // isLastPage becomes true.
                    if (TOTAL_PAGES > payableModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            payableAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            payableAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        payableAdapter.removeLoadingFooter()
                    }

                    payableAdapter.notifyDataSetChanged()

                    // An empty result hides the list and shows the no-data text.
                    if (0 == payableModels.size) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // The total shows a formatted zero after a failed request.
                    findViewById<TextView>(R.id.tvTotalAmount).text =
                        Utility.getAbsoluteAmountInFormatDebitCredit("0")
                    totalSales = "0"
                    // Any failure, including one during load-more, stops further paging and hides
                    // the list. Rows already loaded stay in payableModels.
                    isLastPage = true
                    payableAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            }, isLoader
        )
    }

    /**
     * Sends the same request as callReceipt followed by sendRequestFetchReceipt, but leaves
     * isLoader unchanged, so onQueryTextChange decides whether the loader is shown.
     */
    private fun callReceiptForSearch() {
        payableModels.clear()
        payableAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        val jsonObject = JsonObject().apply {
            addProperty("userId", LoginHelper.getInstance().userData.userId)
            addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            addProperty("outstandingType", "outstandingPayable")
            addProperty("filterBy", filterBy)
            addProperty("rangeValue", isRange)
            addProperty("startLimit", startLimit)
            addProperty("endLimit", endLimit)
            addProperty("searchTerm", searchTerm)
            addProperty("startDate", startDate)
            addProperty("endDate", endDate)
        }

        val jsonArray = JsonArray()
        if (groupBy.lowercase() == "All Payable".lowercase()) {
            var i = 0
            val length = ledgerGroups.size
            while (i < length) {
                jsonArray.add(ledgerGroups[i])
                i++
            }
        } else {
            jsonArray.add(groupBy)
        }
        jsonObject.add("groupBy", jsonArray)

        ApiCallingHelper().callPostApi(
            this@PayableActivity, WebLinks.getUrl("Dashboard/getOutstandingDetails"), jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Clears the list again when the response arrives, so this result replaces
                    // whatever rows were shown at that moment instead of being added to them.
                    payableModels.clear()
                    payableAdapter.notifyDataSetChanged()

                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")

                    val jsonArray = jsonObject.getJSONArray("outstanding")

                    payableAdapter.removeLoadingFooter()
                    var i = 0
                    val length = jsonArray.length()
                    while (i < length) {
                        val jsonObject1 = jsonArray[i] as JSONObject
                        payableModels.add(
                            PayableModel(
                                JsonHelper.getString(jsonObject1, "name"),
                                JsonHelper.getString(jsonObject1, "credit"),
                                JsonHelper.getString(jsonObject1, "creditRs"),
                                jsonObject1.getString("balance")
                            )
                        )
                        i++
                    }

                    findViewById<TextView>(R.id.tvTotalAmount).text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("grandTotal"))
                    totalSales = jsonObject.getString("grandTotal")

                    if (currentPage == PAGE_START) {
                        // The search request always starts at PAGE_START, so each search result
                        // resets TOTAL_PAGES.
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }

                    if (TOTAL_PAGES > payableModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            payableAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            payableAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        payableAdapter.removeLoadingFooter()
                    }

                    payableAdapter.notifyDataSetChanged()

                    if (0 == payableModels.size) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    findViewById<TextView>(R.id.tvTotalAmount).text =
                        Utility.getAbsoluteAmountInFormatDebitCredit("0")
                    totalSales = "0"
                    isLastPage = true
                    payableAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            }, isLoader
        )
    }

    /**
     * Empty text clears searchTerm and reloads. Text longer than two characters searches, so "ab"
     * sends nothing while "abc" sends a request.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            searchTerm = ""
            callReceiptForSearch()
            // isLoader is set to true only after the request has been sent, so that request uses
            // the value left by the previous search, and later reloads use true.
            isLoader = true
            return false
        } else if (newText.length > 2) {
            isLoader = false
            searchTerm = newText
            callReceiptForSearch()
        }
        return true
    }

    /**
     * Closes an open search first. Otherwise, a non-empty ledgerGroup or voucherType resets
     * groupBy to a label and reloads; with neither set, the activity is finished through
     * Utility.killActivity.
     */
    override fun onBackPressed() {
        if (findViewById<SearchingViewTwo>(R.id.searchingView).isSearchOpen) {
            findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()
        } else {
            if (0 != ledgerGroup.length) {
                groupBy = resources.getString(R.string.str_ledger_group)
                ledgerGroup = ""
                findViewById<TextView>(R.id.tvGroupByValue).text =
                    resources.getString(R.string.str_ledger_group)
                // groupByAmount lives in the companion, so its value is shared by every instance
                // of this activity.
                groupByAmount = "Gross"
                callReceipt()
            } else if (0 != voucherType.length) {
                groupBy = resources.getString(R.string.str_voucher_type)
                voucherType = ""
                callReceipt()
            } else {
                Utility.killActivity(this)
            }
        }
    }

    /**
     * Returning false leaves the submit to the search view; searching happens only in
     * onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    companion object {
        /**
         * The first page number. currentPage is compared with it to decide when to read
         * totalCounts.
         */
        private const val PAGE_START = 1
        private var groupByAmount = "Gross"
    }
}
