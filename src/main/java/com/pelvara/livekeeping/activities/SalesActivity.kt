/*
 * Sales and credit-note summary screen that groups vouchers by ledger, voucher type, ledger group,
 * stock item, month or bill over a chosen date range. It supports paged loading, search, a
 * gross/net toggle and a PDF share. The filters live in fields: groupBy, ledgerGroup, voucherType,
 * month, startDate, endDate, searchTerm and the shared groupByAmount. Every change to them ends in
 * updateSwitchGross or callSales, which reset paging and call sendRequestFetchSales. OnCreate6
 * appends further pages by advancing startLimit, while callSalesForSearch sends its own first-page
 * request guarded by searchGeneration. Row taps drill down by rewriting the filters, onBackPressed
 * unwinds them in a fixed order, and ShareReport1 renders the server's report HTML into a PDF
 * file.
 */
package com.pelvara.livekeeping.activities

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SalesItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SalesModel
import com.pelvara.livekeeping.pdf.CustomPrintManager
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.datePicker.OnRangeDateSelectedListener
import com.pelvara.livekeeping.views.datePicker.RangeSpinnerDatePickerDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_sales.*

import org.json.JSONException
import org.json.JSONObject

import android.os.Build
import android.os.Handler
import com.pelvara.livekeeping.api.LoadingHelper
import com.pelvara.livekeeping.helpers.FileHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.views.PaginationScrollListener

class SalesActivity : AppCompatActivity(), OnItemClickListener,
    SearchingViewTwo.OnQueryTextListener {

    /**
     * Set from "totalCounts" only on the first-page response and compared with the number of
     * loaded rows, so it holds a row total rather than a page count. OnCreate6 also returns it to
     * the scroll listener.
     */
    internal var TOTAL_PAGES = 0
    private var dialog: AlertDialog? = null
    /**
     * Set true when a response shows no rows remain or a request fails. OnCreate6 reports it so
     * the scroll listener stops asking for pages.
     */
    internal var isLastPage = false
    /**
     * True from the moment OnCreate6 schedules a page until that page's response arrives, so the
     * scroll listener does not queue a second page meanwhile.
     */
    internal var isLoading = false
    private lateinit var salesItemAdapter: SalesItemAdapter
    /**
     * Row offset sent as "startLimit". It grows by endLimit for each scrolled page (0, 20, 40, …)
     * and is reset to 0 by callSales and callSalesForSearch.
     */
    internal var startLimit = 0
    private var salesModels = arrayListOf<SalesModel>()
    /**
     * Passed as the last argument of callPostApi for the list request. callSales sets it true,
     * while OnCreate6 and non-empty searches set it false.
     */
    internal var isLoader = true
    /**
     * Compared with PAGE_START to decide whether a response's "totalCounts" replaces TOTAL_PAGES.
     */
    internal var currentPage = PAGE_START
    /**
     * Page size sent with every list request and added to startLimit for each further page.
     */
    val endLimit = 20
    /**
     * Holds the delayed page fetches posted by OnCreate6, so callSales and callSalesForSearch can
     * drop them with removeCallbacksAndMessages(null).
     */
    internal val pageHandler = Handler()
    /**
     * Incremented by each callSalesForSearch. A search callback whose captured value no longer
     * matches returns without touching the list.
     */
    private var searchGeneration = 0

    // The amount mode is shared across instances but reset for every new screen
    init {
        // Runs when the activity object is constructed, before onCreate, so a new screen never
        // inherits "Net" from a previous one.
        groupByAmount = "Gross"
    }

    /**
     * Reference date for the period label. onCreate copies the application's date into it, and
     * chooseFilter replaces it with the current date.
     */
    private var currentCalendar = Calendar.getInstance()

    /**
     * Range bounds in yyyy-MM-dd form. They are sent with every list and PDF request, and the date
     * picker is preselected from them.
     */
    private var startDate = ""
    private var endDate = ""

    /**
     * Holds a display label (from resources or R.array.group_by_array). It is sent to the server
     * unchanged and is compared with string resources to pick the tap and back behaviour.
     */
    private var groupBy = "Ledger"

    /**
     * Non-empty only after a ledger-group row was tapped. onBackPressed checks it first to step
     * back to ledger-group grouping.
     */
    private var ledgerGroup = ""

    /**
     * "Month" only after a month row was drilled into bills. onBackPressed and chooseGroupBy use
     * it to restore the default period.
     */
    private var month = ""

    /**
     * Set by tapping a voucher-type row and sent as a filter. onBackPressed clears it to return to
     * voucher-type grouping.
     */
    private var voucherType = ""

    /**
     * Set only by onQueryTextChange: empty, or text longer than two characters.
     */
    private var searchTerm = ""

    /**
     * The label last shown in the title, either the financial year or "START To END".
     */
    private var period = ""

    /**
     * The raw "grandTotal" and "returnNote" strings from the latest response, kept unformatted,
     * unlike the text views.
     */
    private var totalSales = "0"
    private var totalReturn = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales)

        // Copies the time into this activity's own calendar instead of sharing the application's
        // instance, so later mutations here do not change the global date.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        // The title starts with the financial-year label for the application's current date.
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        ivRightOne.setImageResource(R.drawable.ic_action_search)
        ivRightTwo.setImageResource(R.drawable.ic_action_calendar)
        ivRightThree.setImageResource(R.drawable.ic_action_share)

        llLeftOne.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        rlSearchByLedger.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The group-by row opens the grouping dialog, and each choice there triggers a
                // reload.
                chooseGroupBy()
            }
        })

        llRightOne.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the search bar. Typing then reaches onQueryTextChange.
                searchingView.showSearch(true)
            }
        })

        llRightTwo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                chooseFilter()
            }
        })

        llRightThree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                shareReport()
            }
        })

        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)

        // The adapter is given the same salesModels list, so clearing or adding to the list
        // followed by notifyDataSetChanged is how rows are refreshed.
        salesItemAdapter = SalesItemAdapter(this, salesModels, this)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = salesItemAdapter
        // OnCreate6 reads and writes this activity's paging fields to load further pages while
        // scrolling.
        recyclerView.addOnScrollListener(OnCreate6(this, mLayoutManager, mLayoutManager))

        switchGross.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Flips the shared amount mode between "Gross" and "Net", and updateSwitchGross
                // reloads the list from the first page.
                groupByAmount = if (groupByAmount == "Net") {
                    "Gross"
                } else {
                    "Net"
                }
                updateSwitchGross()
            }
        })

        tvViewGraph.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The graph screen receives the amount mode and voucher type, but not the date
                // range or grouping.
                val intent = Intent(this@SalesActivity, ViewGraphSalesPurchaseActivity::class.java)
                intent.putExtra("vouchersType", "Sales")
                intent.putExtra("groupByAmount", groupByAmount)
                intent.putExtra("voucherType", voucherType)

                val options = ActivityOptions.makeCustomAnimation(
                    this@SalesActivity,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                startActivity(intent, options.toBundle())
            }
        })

        swipeToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh reloads from the first page. The spinner is hidden at once
                // because callSales only starts the request.
                updateSwitchGross()
                swipeToRefresh.isRefreshing = false
            }
        })
        // The first list load happens here, through updateSwitchGross and then callSales.
        updateSwitchGross()

        // Both totals show zero until the first response replaces them.
        tvSalesAmount.text= Utility.addRupeeSign( resources.getString(R.string.str_zero))
        tvReturnNote.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Syncs the switch and its label to groupByAmount and hides the quantity column only in month
     * grouping. It then reloads from page one, so every mode change costs a full refetch.
     */
    private fun updateSwitchGross() {
        switchGross.setChecked(groupByAmount == "Gross")
        tvSwitchText.text = groupByAmount
        salesItemAdapter.isQtyVisible = (groupBy != resources.getString(R.string.str_month))
        callSales()
    }

    /**
     * Only stores and shows the label; the dates sent to the server are set separately by the
     * callers.
     */
    private fun updateFinancialYear(period: String) {
        this.period = period
        tvTitle.text = "Sales ($period)"
    }

    override fun onItemClick(position: Int) {
        // The month marker is cleared on every click except a bill row. Only the month branch sets it again.
        if (groupBy != resources.getString(R.string.str_bill)) month = ""
        // The branch depends on the current grouping. Ledger and bill rows open detail screens,
        // voucher-type and ledger-group rows become filters and regroup by ledger, stock items
        // open item details, and month rows switch to bills for that month.
        when {
            groupBy == resources.getString(R.string.str_ledger) -> {
                val intent = Intent(this, MasterPartyDetailsVoucherActivity::class.java)
                intent.putExtra("partyLedgerName", salesModels.get(position).name)
                intent.putExtra("itemName", "")
                intent.putExtra("vouchersType", "Sales")
                intent.putExtra("voucherType", voucherType)
                intent.putExtra("name", "")
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                Utility.callActivity(this, intent)
            }
            // The tapped voucher type becomes a filter, and the list regroups by ledger.
            // onBackPressed undoes this through the non-empty voucherType.
            groupBy == resources.getString(R.string.str_voucher_type) -> {
                groupBy = resources.getString(R.string.str_ledger)
                tvGroupByValue.text = groupBy
                ledgerGroup = ""
                voucherType = salesModels.get(position).name
                callSales()
            }
            // The tapped group becomes the ledgerGroup filter, while any voucherType filter stays
            // in place.
            groupBy == resources.getString(R.string.str_ledger_group) -> {
                groupBy = resources.getString(R.string.str_ledger)
                tvGroupByValue.text = groupBy
                ledgerGroup = salesModels.get(position).name
                callSales()
            }
            // The item screen opens from the permission callback. Its pos argument is ignored, and
            // the row comes from the outer position.
            groupBy == resources.getString(R.string.str_stock_item) -> ApplicationLoader.getInstance().callGetUserPermissions(
                this@SalesActivity,
                object : OnItemClickListener {
                    override fun onItemClick(pos: Int) {
                        Utility.callActivity(
                            this@SalesActivity,
                            MasterItemDetailsActivity::class.java,
                            "itemName",
                            salesModels.get(position).name
                        )
                    }
                })
            // The row name is parsed as "MMM yy". For example, "Apr 23" gives a start of
            // 2023-04-01 and an end of 2023-04-30, with the title "01 APR 23 To 30 APR 23". The
            // switch is locked to "Gross" for the bill view.
            groupBy == resources.getString(R.string.str_month) -> {
                groupBy = resources.getString(R.string.str_bill)
                tvGroupByValue.text = groupBy
                ledgerGroup = ""
                month = "Month"
                val calendar = DateHelper.getFormattedCalendar(
                    "MMM yy",
                    salesModels.get(position).name
                )
                // The first day must be set before the start date is formatted, and
                // getActualMaximum then gives the month's last day (28 to 31).
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar).toString()
                var startDateStr = DateHelper.getFormattedDate("dd MMM yy", calendar)
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", calendar).toString()
                var endDateStr = DateHelper.getFormattedDate("dd MMM yy", calendar)
                updateFinancialYear("${startDateStr.toUpperCase(Locale.getDefault())} To ${endDateStr.toUpperCase(
                    Locale.getDefault()
                )}")
                switchGross.isEnabled = false
                groupByAmount = "Gross"
                updateSwitchGross()
            }
            // Bill rows carry the voucher guid and the invoiceId that was parsed into the model's
            // id.
            groupBy == resources.getString(R.string.str_bill) -> {
                val intent = Intent(this, MasterPartyDetailsVoucherDetailsActivity::class.java)
                intent.putExtra("guid", salesModels.get(position).guid)
                intent.putExtra("vouchersType", "Sales")
                intent.putExtra("voucherNumber", salesModels.get(position).id)
                Utility.callActivity(this, intent)
            }
            else -> {
                val bundle = Bundle()
                if (switchGross.isChecked) {
                    bundle.putString("switch", "net")
                } else {
                    bundle.putString("switch", "gross")
                }
            }
        }
    }

    /**
     * The report is built only when both storage permissions are held. onRequestPermissionsResult
     * calls this again when PermissionHelper reports approval.
     */
    private fun shareReport() {
        val permission = arrayOf(
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE
        )
        if (PermissionHelper.getInstance(this).checkPermissions(permission)) {
            // The body repeats the list filters without startLimit and endLimit, and adds
            // currency, company and paid flags, so the PDF covers the whole filtered report.
            val jsonObject = JsonObject()
            jsonObject.addProperty("voucherType", voucherType)
            jsonObject.addProperty(
                "currencySymbol",
                LoginHelper.getInstance().userData.currencyName
            )
            jsonObject.addProperty("searchTerm", searchTerm)
            jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            jsonObject.addProperty("ledgerGroup", ledgerGroup)
            jsonObject.addProperty("startDate", startDate)
            jsonObject.addProperty("endDate", endDate)
            jsonObject.addProperty(
                "isPaid",
                if (LoginHelper.getInstance().userData.isPaid) "1" else "0"
            )
            jsonObject.addProperty("groupByAmount", groupByAmount)
            jsonObject.addProperty("groupBy", groupBy)
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            val jsonArray = JsonArray()
            jsonArray.add("Sales")
            jsonArray.add("Credit Note")
            jsonObject.add("vouchersType", jsonArray)
            ApiCallingHelper().callPostApi(
                this@SalesActivity,
                WebLinks.getUrl("PDFs/getPDFBySummary"),
                jsonObject,
                ShareReport1(this@SalesActivity)
            )
        }
    }

    internal fun showPdfOptionDialog(filePath: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        // The indexes below follow the order of R.array.group_of_sharepdf (view, share, print,
        // close), so reordering the array changes which action runs.
        val items = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(items) { di, i ->
            when (i) {
                0 -> {
                    val intent = Intent(this@SalesActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Sales Report")
                    intent.putExtra("ledgers", filePath)
                    Utility.callActivity(this@SalesActivity, intent)
                }
                1 -> {
                    val emailIntent = Intent(android.content.Intent.ACTION_SEND)
                    // A FileProvider content URI with a read grant lets the receiving app open the
                    // PDF without direct file-path access.
                    val uri = FileProvider.getUriForFile(
                        this@SalesActivity,
                        resources.getString(R.string.file_provider_authority),
                        File(filePath)
                    )
                    emailIntent.putExtra(
                        android.content.Intent.EXTRA_STREAM,
                        uri
                    )
                    emailIntent.type = "application/pdf"
                    emailIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    emailIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(emailIntent)
                }
                2 -> CustomPrintManager.getInstance(this@SalesActivity, filePath).PrintingServices()
                3 -> di?.dismiss()
            }
        }
        // The dialog is kept in a field, and show() is guarded by the null check.
        dialog = builder.create()
        if (dialog != null) {
            dialog!!.show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only an approval is handled, and it reruns shareReport so the share continues without
        // another tap.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    shareReport()
                }
            })
    }

    /**
     * The pending page fetch is cancelled first, so a stale page cannot append to the freshly
     * cleared list. Paging then restarts at offset 0 with the loader enabled.
     */
    private fun callSales() {
        pageHandler.removeCallbacksAndMessages(null)
        salesModels.clear()
        salesItemAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        sendRequestFetchSales()
    }

    /**
     * The indexes below refer to positions in R.array.group_by_array. Each choice clears the
     * voucher-type and ledger-group filters, and it also restores the default period if a month
     * drill-down was active.
     */
    private fun chooseGroupBy() {
        val items = resources.getStringArray(R.array.group_by_array)
        val builder = AlertDialog.Builder(this)
        builder.setItems(items) { di, i ->
            ledgerGroup = ""
            // Each new grouping starts without drill-down filters; the date range is kept except
            // in the cases restored below.
            voucherType = ""
            if (month.isNotEmpty()) {
                month = ""
                currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
                startDate = ApplicationLoader.getInstance().startDate
                endDate = ApplicationLoader.getInstance().endDate
                updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
            }
            // onItemClick compares groupBy with string resources, so an array label that differs
            // from those strings makes row taps do nothing.
            groupBy = items[i]
            tvGroupByValue.text = items[i]
            when (i) {
                3 -> {
                    // Index 3 locks the switch to "Net". Indexes 5 and 4 force "Gross", and only
                    // index 4 also resets the period to the application's financial year.
                    switchGross.isEnabled = false
                    groupByAmount = "Net"
                    updateSwitchGross()
                }
                4 -> {
                    currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
                    startDate = ApplicationLoader.getInstance().startDate
                    endDate = ApplicationLoader.getInstance().endDate
                    updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
                    switchGross.isEnabled = true
                    groupByAmount = "Gross"
                    updateSwitchGross()
                }
                5 -> {
                    switchGross.isEnabled = false
                    groupByAmount = "Gross"
                    updateSwitchGross()
                }
                else -> {
                    // Every reload here goes through updateSwitchGross, so the switch state and
                    // amount mode always match the request.
                    switchGross.isEnabled = true
                    groupByAmount = "Gross"
                    updateSwitchGross()
                }
            }
        }
        val titleView = layoutInflater.inflate(R.layout.dialog_title, null)
        (titleView.findViewById(R.id.tvTitle) as TextView).setText(R.string.str_group_by)
        builder.setCustomTitle(titleView)
        builder.create().show()
    }

    /**
     * The indexes below follow R.array.filter_array. Each choice starts from the current date
     * because currentCalendar is replaced first, not from the previously selected range.
     */
    private fun chooseFilter() {
        val items = resources.getStringArray(R.array.filter_array)
        val builder = AlertDialog.Builder(this)
        builder.setItems(items) { di, i ->
            var startDateStr = ""
            var endDateStr = ""
            currentCalendar = Calendar.getInstance()
            when (i) {
                // Index 0 gives today as both start and end.
                0 -> {
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    startDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    endDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                1 -> {
                    // Calendar is lenient, so on the 1st of a month, day minus one rolls back to
                    // the previous month's last day.
                    currentCalendar.set(Calendar.DATE, currentCalendar.get(Calendar.DATE) - 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    startDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    endDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                2 -> {
                    // Index 2 takes Sunday to Saturday of the current week. For example, a
                    // Wednesday the 10th gives Sunday the 7th to Saturday the 13th.
                    currentCalendar.firstDayOfWeek = Calendar.SUNDAY
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    startDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    endDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                3 -> {
                    // Index 3 gives the current month from the 1st to its actual last day.
                    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    startDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    endDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                4 -> {
                    // Index 4 goes back one month. In January the month becomes -1, which the
                    // lenient Calendar turns into December of the previous year. The day is set to
                    // 1 before any date is read.
                    currentCalendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH) - 1)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    startDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                    currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                    endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                    endDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                }
                5 -> {
                    // Calendar months are 0-based, so August (7) gives 7 / 3 + 1 = 3, and the
                    // range becomes 1 July to 30 September of the current year.
                    val quarterMonth = currentCalendar.get(Calendar.MONTH)
                    val quarter = (quarterMonth / 3) + 1
                    when (quarter) {
                        1 -> {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.JANUARY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                            startDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, Calendar.MARCH)
                            currentCalendar.set(
                                Calendar.DAY_OF_MONTH,
                                currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            )
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                            endDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        2 -> {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.APRIL)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                            startDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, Calendar.JUNE)
                            currentCalendar.set(
                                Calendar.DAY_OF_MONTH,
                                currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            )
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                            endDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        3 -> {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.JULY)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                            startDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, Calendar.SEPTEMBER)
                            currentCalendar.set(
                                Calendar.DAY_OF_MONTH,
                                currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            )
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                            endDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                        4 -> {
                            currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
                            currentCalendar.set(Calendar.MONTH, Calendar.OCTOBER)
                            startDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                            startDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                            currentCalendar.set(Calendar.MONTH, Calendar.DECEMBER)
                            currentCalendar.set(
                                Calendar.DAY_OF_MONTH,
                                currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                            )
                            endDate = DateHelper.getFormattedDate("yyyy-MM-dd", currentCalendar).toString()
                            endDateStr = DateHelper.getFormattedDate("dd MMM yy", currentCalendar)
                        }
                    }
                }
                6 -> {
                    // Index 6 uses the financial-year bounds that FinancialYearHelper derives from
                    // today.
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    startDateStr = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    endDateStr = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                7 -> {
                    // Index 7 moves back one year before asking FinancialYearHelper for the
                    // bounds, which gives the previous financial year.
                    currentCalendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR) - 1)
                    startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "yyyy-MM-dd")
                    startDateStr = FinancialYearHelper.displayFinancialStartDate(currentCalendar, "dd MMM yy")
                    endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "yyyy-MM-dd")
                    endDateStr = FinancialYearHelper.displayFinancialEndDate(currentCalendar, "dd MMM yy")
                }
                8 -> {
                    // The custom range returns early, so the title and reload here are skipped;
                    // onRangeDateSelectedListener does both after a pick.
                    openStartDatePicker()
                    return@setItems
                }
            }
            // The title becomes, for example, "01 APR 23 To 30 APR 23" in upper case, then the
            // list reloads from page one.
            updateFinancialYear(
                "${startDateStr.toUpperCase(Locale.getDefault())} To ${endDateStr.toUpperCase(
                    Locale.getDefault()
                )}"
            )
            callSales()
        }
        val titleView = layoutInflater.inflate(R.layout.dialog_title, null)
        (titleView.findViewById(R.id.tvTitle) as TextView).setText(R.string.str_select_time)
        builder.setCustomTitle(titleView)
        builder.create().show()
    }

    private fun openStartDatePicker() {
        // The picker opens on the current range. Calendar's 0-based month values are passed
        // straight through.
        val startCal = DateHelper.getFormattedCalendar("yyyy-MM-dd", startDate)
        val endCal = DateHelper.getFormattedCalendar("yyyy-MM-dd", endDate)
        RangeSpinnerDatePickerDialogBuilder()
            .context(this)
            .callback(onRangeDateSelectedListener)
            .spinnerTheme(R.style.DatePickerSpinner)
            .startDate(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH))
            .endDate(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH))
            .build().show()
    }

    private val onRangeDateSelectedListener = object : OnRangeDateSelectedListener{
        override fun onRangeSelectedClick(
            sDay: Int,
            sMonth: Int,
            sYear: Int,
            eDay: Int,
            eMonth: Int,
            eYear: Int
        ) {
            LogHelper.e("$sYear $sMonth $sDay $eYear $eMonth $eDay")
            // Each calendar keeps the current time of day, but only the yyyy-MM-dd part reaches
            // the server.
            var startCal = Calendar.getInstance()
            startCal.set(Calendar.YEAR, sYear)
            startCal.set(Calendar.MONTH, sMonth)
            startCal.set(Calendar.DAY_OF_MONTH, sDay)
            var endCal = Calendar.getInstance()
            endCal.set(Calendar.YEAR, eYear)
            endCal.set(Calendar.MONTH, eMonth)
            endCal.set(Calendar.DAY_OF_MONTH, eDay)
            var startDateStr = ""
            var endDateStr = ""
            // When DateHelper.compareDate returns false, the picked dates are stored swapped, so
            // the earlier selection does not always become the start.
            if (DateHelper.compareDate(startCal.time, endCal.time)) {
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCal).toString()
                startDateStr = DateHelper.getFormattedDate("dd MMM yy", startCal)
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCal).toString()
                endDateStr = DateHelper.getFormattedDate("dd MMM yy", endCal)
            } else {
                endDate = DateHelper.getFormattedDate("yyyy-MM-dd", startCal).toString()
                endDateStr = DateHelper.getFormattedDate("dd MMM yy", startCal)
                startDate = DateHelper.getFormattedDate("yyyy-MM-dd", endCal).toString()
                startDateStr = DateHelper.getFormattedDate("dd MMM yy", endCal)
            }
            updateFinancialYear(
                "${startDateStr.toUpperCase(Locale.getDefault())} To ${endDateStr.toUpperCase(
                    Locale.getDefault()
                )}"
            )
            callSales()
        }

    }

    /**
     * Posts the current filters with the paging offset. Success appends to salesModels without
     * clearing it, so a fresh load must clear the list first, as callSales does.
     */
    internal fun sendRequestFetchSales() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)

        // Sales and credit notes are requested together. The response reports them as
        // "voucherTotalAmount" and "returnNote".
        val jsonArray = JsonArray()
        jsonArray.add("Sales")
        jsonArray.add("Credit Note")

        jsonObject.add("vouchersType", jsonArray)

        jsonObject.addProperty("voucherType", voucherType)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)

        jsonObject.addProperty("groupByAmount", groupByAmount)
        jsonObject.addProperty("groupBy", groupBy)
        jsonObject.addProperty("ledgerGroup", ledgerGroup)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Dashboard/purchaseOrSalesWiseSummary"),
            jsonObject,
            object : ApiCallingInterface {
                @Throws(JSONException::class)
                override fun onSuccess(response: String, message: String) {
                    isLoading = false

                    // Expects data.Sales and the total fields. A missing key throws JSONException
                    // out of onSuccess, which is declared with @Throws.
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("Sales")
                    // The footer is removed before rows are appended so it does not sit between
                    // pages. It is added again below if more rows remain.
                    salesItemAdapter.removeLoadingFooter()
                    val jsonDataLength = jsonArray.length()

                    for (i in 0 until jsonDataLength) {
                        val jsonData = jsonArray.get(i) as JSONObject
                        val name = jsonData.getString("name")
                        val amount = Utility.getAbsoluteAmountInFormatDebitCredit(jsonData.getString("voucherAmount"))
                        // The model starts with id "0" and empty strings. invoiceId, guid,
                        // totalQty and date fill in only when the server includes them for the
                        // current grouping.
                        val salesModel = SalesModel("0", "", name, amount, "", "")
                        if (jsonData.has("invoiceId")) {
                            salesModel.id = jsonData.getString("invoiceId")
                        }
                        if (jsonData.has("guid")) {
                            salesModel.guid = jsonData.getString("guid")
                        }
                        if (jsonData.has("totalQty")) {
                            salesModel.qty = jsonData.getString("totalQty")
                        }
                        if (jsonData.has("date")) {
                            salesModel.date = jsonData.getString("date")
                        }
                        salesModels.add(salesModel)
                    }
                    tvSalesAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("voucherTotalAmount"))
                    tvReturnNote.text = Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("returnNote"))

                    totalSales = jsonObject.getString("grandTotal")
                    totalReturn = jsonObject.getString("returnNote")

                    // "totalCounts" is read only while currentPage is PAGE_START. Scrolled pages
                    // keep the earlier total because OnCreate6 moves currentPage past it.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }

                    // With totalCounts 45, the footer stays after 20 and 40 loaded rows, and the
                    // last page is reached at 45. The inner else runs only when currentPage
                    // exceeds TOTAL_PAGES.
                    if (TOTAL_PAGES > salesModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            salesItemAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            salesItemAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        salesItemAdapter.removeLoadingFooter()
                    }
                    salesItemAdapter.notifyDataSetChanged()

                    // The empty view replaces the list only when no rows were loaded at all.
                    if (salesModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                // On failure paging stops. The empty view is shown only when no rows have been
                // loaded, so rows from earlier pages stay visible.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    salesItemAdapter.removeLoadingFooter()
                    if (salesModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            }, isLoader
        )
    }

    /**
     * Works like callSales plus the request in one method. Bumping searchGeneration makes
     * callbacks from earlier searches return early. isLoader is left to onQueryTextChange.
     */
    private fun callSalesForSearch() {
        pageHandler.removeCallbacksAndMessages(null)
        // The new value is captured by both callbacks below and compared against the field when
        // they run.
        val generation = ++searchGeneration
        salesModels.clear()
        salesItemAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)

        val jsonArray = JsonArray()
        jsonArray.add("Sales")
        jsonArray.add("Credit Note")

        jsonObject.add("vouchersType", jsonArray)

        jsonObject.addProperty("voucherType", voucherType)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)

        jsonObject.addProperty("groupByAmount", groupByAmount)
        jsonObject.addProperty("groupBy", groupBy)
        jsonObject.addProperty("ledgerGroup", ledgerGroup)

        ApiCallingHelper().callPostApi(
            this@SalesActivity,
            WebLinks.getUrl("Dashboard/purchaseOrSalesWiseSummary"),
            jsonObject,
            object : ApiCallingInterface {
                @Throws(JSONException::class)
                override fun onSuccess(response: String, message: String) {
                    if (generation != searchGeneration) return
                    // This list clears again when the response arrives, so each search response
                    // replaces the rows instead of appending to them. callSalesForSearch always restarts
                    // at startLimit 0.
                    salesModels.clear()
                    salesItemAdapter.notifyDataSetChanged()

                    // Paging state and totals are then rebuilt as in sendRequestFetchSales.
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("Sales")
                    salesItemAdapter.removeLoadingFooter()
                    val jsonDataLength = jsonArray.length()

                    for (i in 0 until jsonDataLength) {
                        val jsonData = jsonArray.get(i) as JSONObject
                        val name = jsonData.getString("name")
                        val amount = Utility.getAbsoluteAmountInFormatDebitCredit(jsonData.getString("voucherAmount"))
                        val salesModel = SalesModel("0", "", name, amount, "", "")
                        if (jsonData.has("invoiceId")) {
                            salesModel.id = jsonData.getString("invoiceId")
                        }
                        if (jsonData.has("guid")) {
                            salesModel.guid = jsonData.getString("guid")
                        }
                        if (jsonData.has("totalQty")) {
                            salesModel.qty = jsonData.getString("totalQty")
                        }
                        if (jsonData.has("date")) {
                            salesModel.date = jsonData.getString("date")
                        }
                        salesModels.add(salesModel)
                    }
                    // The totals come from the search response, so they reflect the filtered
                    // result.
                    tvSalesAmount.text = Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("voucherTotalAmount"))
                    tvReturnNote.text = Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject.getString("returnNote"))

                    totalSales = jsonObject.getString("grandTotal")
                    totalReturn = jsonObject.getString("returnNote")

                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }

                    if (TOTAL_PAGES > salesModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            salesItemAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            salesItemAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        salesItemAdapter.removeLoadingFooter()
                    }
                    salesItemAdapter.notifyDataSetChanged()

                    if (salesModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // Unlike sendRequestFetchSales, a failed search always hides the list, even if
                    // rows were visible before.
                    if (generation != searchGeneration) return
                    isLastPage = true
                    salesItemAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }, isLoader
        )
    }

    /**
     * Submitting does nothing extra, because searches run as the text changes.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Empty text reloads without a filter, and one or two characters are ignored without a
     * request. For example, "ab" sends nothing, while "abc" searches with the loader off.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            searchTerm = ""
            callSalesForSearch()
            // isLoader is restored only after callSalesForSearch has already sent its request. Only later
            // requests pick up the true value.
            isLoader = true
            return false
        } else if (newText.length > 2) {
            isLoader = false
            searchTerm = newText
            callSalesForSearch()
        }
        return true
    }

    /**
     * Drill-downs are unwound in this order: open search, ledger-group filter, month drill-down,
     * voucher-type filter. Only when none is active does the activity close.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen()) {
            searchingView.closeSearch()
        } else if (ledgerGroup.isNotEmpty()) {
            // Returns from the ledger list to ledger-group grouping, and re-enables the switch in
            // "Gross".
            groupBy = resources.getString(R.string.str_ledger_group)
            ledgerGroup = ""
            month = ""
            tvGroupByValue.text = resources.getString(R.string.str_ledger_group)
            switchGross.isEnabled = true
            groupByAmount = "Gross"
            updateSwitchGross()
        } else if (month.isNotEmpty()) {
            // Leaving a month's bills restores the application's default period and month
            // grouping.
            currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
            startDate = ApplicationLoader.getInstance().startDate
            endDate = ApplicationLoader.getInstance().endDate
            updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
            switchGross.isEnabled = true
            groupByAmount = "Gross"
            groupBy = resources.getString(R.string.str_month)
            ledgerGroup = ""
            month = ""
            tvGroupByValue.text = resources.getString(R.string.str_month)
            updateSwitchGross()
        } else if (voucherType.isNotEmpty()) {
            // Returns to voucher-type grouping. The amount mode and date range stay as they were.
            groupBy = resources.getString(R.string.str_voucher_type)
            tvGroupByValue.text = groupBy
            voucherType = ""
            updateSwitchGross()
        } else {
            Utility.killActivity(this)
        }
    }

    companion object {
        /**
         * The first page number. OnCreate6 always resets currentPage to this value before
         * incrementing it.
         */
        private const val PAGE_START = 1
        /**
         * Either "Gross" or "Net". It is sent as "groupByAmount" with every list and PDF request
         * and passed to the graph screen.
         */
        private var groupByAmount = "Gross"
    }

    // Fetches the next page of sales when the list is scrolled to its end
    private class OnCreate6
        (private val activity: SalesActivity, private val layoutParams: LinearLayoutManager, layoutManager: LinearLayoutManager) : PaginationScrollListener(layoutManager) {

        // This is the row total from "totalCounts", not a page count.
        override fun getTotalPageCount(): Int = activity.TOTAL_PAGES

        override fun isLastPage(): Boolean = activity.isLastPage

        override fun isLoading(): Boolean = activity.isLoading

        override fun loadMoreItems() {
            // Because currentPage is reset before the increment, every scrolled page sets it to
            // PAGE_START + 1 = 2, while startLimit carries the real offset (0, 20, 40, …).
            activity.currentPage = PAGE_START
            activity.startLimit = activity.startLimit + activity.endLimit
            activity.isLoading = true
            // Further pages load without the loader and, after a 1-second delay, through
            // sendRequestFetchSales, which appends to the list.
            activity.isLoader = false
            activity.isLastPage = false
            activity.currentPage += 1
            // callSales and callSalesForSearch cancel this pending fetch when they reset paging.
            activity.pageHandler.postDelayed({ activity.sendRequestFetchSales() }, 1000)
        }
    }
    /**
     * Receives the PDF endpoint's response, converts the returned HTML into a local PDF, and then
     * hands the file to the activity's option dialog.
     */
    private class ShareReport1

    internal constructor(private val activity: SalesActivity) : ApiCallingInterface {

        override fun onSuccess(response: String, message: String) {
            try {
                // Below KitKat only a message is shown and no file is written.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    ToastHelper.displayDialog(activity, activity.resources.getString(R.string.str_your_phone_not_support_create_pdf))
                } else {
                    // Reads "fileName" and "htmlString" from data. The loader shown next is
                    // dismissed in both conversion callbacks and in the catch block.
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    LoadingHelper.getInstance().show(activity)
                    val pdfFilePath = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                    LogHelper.e("---$pdfFilePath")
                    Html2Pdf.Companion.Builder().context(activity)
                            .html(JsonHelper.getString(jsonObject, "htmlString"))
                            .file(File(pdfFilePath)).build()
                            .convertToPdf(object : Html2Pdf.OnCompleteConversion {
                                override fun onSuccess() {
                                    LoadingHelper.getInstance().dismiss()
                                    // The option dialog opens only after the file has been
                                    // written.
                                    activity.showPdfOptionDialog(pdfFilePath)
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
            // The server's error message is shown as is.
            ToastHelper.displayInfo(errorMessage)
        }
    }
}
