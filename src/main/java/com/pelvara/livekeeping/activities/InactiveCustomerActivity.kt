/*
 * An Android screen that lists customer ledgers returned by the "Reports/getInactiveCustomers"
 * endpoint for Sales vouchers, filtered by a cutoff date, a set of ledger group names and an
 * optional search term, in pages of 20 rows. At startup the cutoff is 30 days before today; then
 * callLedgers loads the group names, and its success triggers callLedgerReports, which resets
 * paging state and calls sendRequestExpense. Scrolling appends further pages through a delayed
 * request that runs only if no reset happened meanwhile (loadGeneration). Changing the filter,
 * group, search text or pulling to refresh each resets the list and reloads it. Tapping a row
 * fetches punch details before opening MasterPartyDetailsActivity, and the share button asks the
 * server for report HTML, converts it to a PDF file and offers to view, share or print it.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.InactiveCustomerItemAdapter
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
import com.pelvara.livekeeping.models.InactiveCustomerModel
import com.pelvara.livekeeping.pdf.Html2Pdf
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_inactive_customer.*
import org.json.JSONObject

/**
 * Acts as its own row-click listener for the adapter and its own query listener for the search
 * view, so onItemClick and onQueryTextChange below are the entry points for those events.
 */
class InactiveCustomerActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {

    /**
     * Index of the last tapped row in inactiveCustomerModels; it is read again inside the
     * asynchronous punch-detail callbacks, at the time those callbacks run.
     */
    private var selectedPosition = 0
    lateinit var dpd: DatePickerDialog
    lateinit var inactiveCustomerItemAdapter: InactiveCustomerItemAdapter
    /**
     * Rows shown by the list; it is handed to the adapter at construction, and every change below
     * is followed by notifyDataSetChanged so the list view redraws.
     */
    var inactiveCustomerModels = ArrayList<InactiveCustomerModel>()
    lateinit var calendar: Calendar
    /**
     * Reference point for every cutoff the filter dialog computes, captured once when the screen
     * is created.
     */
    lateinit var cur_date: Date
    /**
     * Bumped by every reset; a delayed page load remembers the value it saw and only sends if it
     * is unchanged, so a page scheduled before a filter, group or search reset cannot append
     * results for an old offset to the new list.
     */
    private var loadGeneration = 0

    /**
     * Holds the most recently created PDF options dialog.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inactive_customer)


        cur_date = Date()
        calendar = Calendar.getInstance()
        // Each field is set to its own current value, so calendar still holds the present moment
        // after these three lines.
        calendar[Calendar.YEAR] = calendar.get(Calendar.YEAR)
        calendar[Calendar.MONTH] = calendar.get(Calendar.MONTH)
        calendar[Calendar.DATE] = calendar.get(Calendar.DATE)

        DateHelper.getFormattedDate("dd MMM yy", calendar)

        cur_date = calendar.time

        tvTitle?.text = resources.getString(R.string.str_inactive_customer)


        llLeftOne.setOnClickListener { onBackPressed() }
        ivRightOne.setImageResource(R.drawable.ic_action_search)
        ivRightTwo.setImageResource(R.drawable.small_menu)
        ivRightThree.setImageResource(R.drawable.ic_action_share)

        // The default cutoff is cur_date minus 30 days, formatted as yyyy-MM-dd and sent as
        // filterBy; the label passes an empty date and the text "30 Days".
        var cc = java.util.Calendar.getInstance()
        cc.time = cur_date
        cc.add(Calendar.DAY_OF_MONTH, -30)
        updateDate("", "30 Days")
        filterBy = DateHelper.getFormattedDate("yyyy-MM-dd", cc)

        // The activity itself is passed as the click listener, so taps arrive in onItemClick.
        inactiveCustomerItemAdapter = InactiveCustomerItemAdapter(this, inactiveCustomerModels, this)
        var linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        // Draws the list_bar drawable between rows.
        val itemDecorator = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecorator.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(itemDecorator)
        recyclerView.adapter = inactiveCustomerItemAdapter

        llRightOne.setOnClickListener { searchingView.showSearch(true) }
        ivRightTwo.setOnClickListener {
            chooseFilter()

        }
        // Sharing only proceeds once grupPass holds group names, which happens after callLedgers
        // succeeds or a group is picked; before that the tap does nothing.
        ivRightThree.setOnClickListener {

            if (grupPass.isEmpty()) {

            } else {
                if (grupPass.size > 0) {
                    shareReport()

                }
            }


        }
        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)

        // Drives paging: the listener asks isLoading and isLastPage, and calls loadMoreItems when
        // the user nears the end of the list.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            // Although named as a page count, TOTAL_PAGES holds the server's totalCounts value,
            // which the success handler compares with the number of loaded rows.
            override fun getTotalPageCount(): Int = TOTAL_PAGES

            override fun loadMoreItems() {
                // currentPage is put back to PAGE_START and then increased, so after any load-more
                // it is 2, never higher. The offset grows by endLimit each time: 0 on the first
                // load, then 20, then 40.
                currentPage = PAGE_START
                startLimit += endLimit
                this@InactiveCustomerActivity.isLoading = true
                // Page loads pass isLoader false to callPostApi, unlike a full reset, which passes
                // true.
                isLoader = false
                this@InactiveCustomerActivity.isLastPage = false
                currentPage += 1

                // The request waits one second and is dropped if callLedgerReports or
                // callLedgerReportsForSearch ran in between, because either of them increments
                // loadGeneration.
                val generation = loadGeneration
                Handler().postDelayed({
                    if (generation == loadGeneration) sendRequestExpense()
                }, 1000)
            }

            override fun isLastPage(): Boolean = this@InactiveCustomerActivity.isLastPage

            override fun isLoading(): Boolean = this@InactiveCustomerActivity.isLoading

        })

        rlSearchByLedger.setOnClickListener {
            chooseGroupBy()
        }

        // Tapping outside the input areas hides the soft keyboard.
        fram_out.setOnClickListener {
            hideKeyboard(this)
        }
        // The spinner is turned off right away rather than when the reload's response arrives.
        swipeToRefresh.setOnRefreshListener {
            callLedgerReports()
            swipeToRefresh.isRefreshing = false
        }
        // The first report load is not started here directly; it happens from callLedgers' success
        // handler, so if that call fails the list stays empty until the group picker retries it.
        callLedgers()

    }

    /**
     * Remembers the row and resolves its punch state before navigating.
     */
    override fun onItemClick(position: Int) {
        selectedPosition = position
        callGetPunchDetails()
    }

    /**
     * isPunching ends up false only when a punch-in record exists without a punch-out; every other
     * combination, including no punch details at all, yields true. For example, in non-empty and
     * out empty gives false, while in empty and out non-empty gives true.
     */
    private fun callGetPunchDetails() {

        var isPunching = false

        val params = JsonObject()

        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("ledgerGuId", inactiveCustomerModels[selectedPosition].voucherId)
        params.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/getPunchDetails"), params, object : ApiCallingInterface {

            override fun onSuccess(response: String, message: String) {

                try {

                    // getJSONObject throws when a key is missing; the catch below then only logs,
                    // and no screen is opened.
                    var jsonObject = JSONObject(response).getJSONObject("data")

                    var punchDetails = jsonObject.getJSONObject("punchDetails")

                    var punchDetailsId = ""

                    if (punchDetails.length() == 0) {
                        isPunching = true
                    }else{

                        var punchInDetails = punchDetails.getJSONObject("punchInDetails")

                        var punchOutDetails = punchDetails.getJSONObject("punchOutDetails")

                        punchDetailsId = punchDetails.getString("_id")

                        if (punchInDetails.length() == 0 && punchOutDetails.length() == 0) {
                            isPunching = true
                        }

                        if (punchInDetails.length() != 0 && punchOutDetails.length() != 0) {
                            isPunching = true
                        }

                        if (punchInDetails.length() != 0 && punchOutDetails.length() == 0) {
                            isPunching = false
                        }

                        if (punchInDetails.length() == 0 && punchOutDetails.length() != 0) {
                            isPunching = true
                        }

                    }

                    // Navigation waits for callGetUserPermissions to call back; the position it
                    // passes is ignored.
                    ApplicationLoader.getInstance().callGetUserPermissions(this@InactiveCustomerActivity, object : OnItemClickListener {
                        override fun onItemClick(pos: Int) {
                            ApplicationLoader.getInstance().setPunching(isPunching)
                            val intent = Intent(this@InactiveCustomerActivity, MasterPartyDetailsActivity::class.java)
                            intent.putExtra("ledgerId", inactiveCustomerModels[selectedPosition].voucherId)
                            intent.putExtra("partyLedgerName", inactiveCustomerModels[selectedPosition].voucherName)
                            intent.putExtra("masterReservedName", inactiveCustomerModels[selectedPosition].masterReservedName)
                            intent.putExtra("isPunchIn", isPunching)
                            intent.putExtra("ledger_id", inactiveCustomerModels[selectedPosition].ledger_guid)
                            intent.putExtra("punch_id", punchDetailsId)

                            // Request code 111 is used for the started details screen.
                            startActivityForResult(intent, 111)
                        }
                    })

                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }

            }

            // When the punch lookup fails, the details screen opens as if no punch existed:
            // isPunchIn true and an empty punch_id.
            override fun onFailure(errorMessage: String) {
                ApplicationLoader.getInstance().callGetUserPermissions(this@InactiveCustomerActivity, object : OnItemClickListener {
                    override fun onItemClick(pos: Int) {
                        ApplicationLoader.getInstance().setPunching(true)
                        val intent = Intent(this@InactiveCustomerActivity, MasterPartyDetailsActivity::class.java)
                        intent.putExtra("ledgerId", inactiveCustomerModels[selectedPosition].voucherId)
                        intent.putExtra("partyLedgerName", inactiveCustomerModels[selectedPosition].voucherName)
                        intent.putExtra("masterReservedName", inactiveCustomerModels[selectedPosition].masterReservedName)
                        intent.putExtra("isPunchIn", true)
                        intent.putExtra("ledger_id", inactiveCustomerModels[selectedPosition].ledger_guid)
                        intent.putExtra("punch_id", "")

                        startActivityForResult(intent, 111)
                    }
                })
            }
        })


    }

    /**
     * Row offset of the next page sent to the server; reset to 0 by both reset methods and
     * advanced by endLimit on each load-more.
     */
    var startLimit = 0
    /**
     * Passed as the last argument to callPostApi; true for a full reset, false for page loads and
     * search requests.
     */
    var isLoader = true

    var TOTAL_PAGES = 0
    /**
     * Starts true and stays true until the first response or a reset sets it false, so the scroll
     * listener cannot request a page before then.
     */
    var isLoading = true
    var isLastPage = false
    var currentPage = PAGE_START
    /**
     * Page size sent as endLimit; also the step by which startLimit advances.
     */
    var endLimit = 20

    var searchTerm = ""
    /**
     * Names offered in the group dialog; slot 0 is "All Groups" and the rest come from
     * callLedgers.
     */
    var groupBys: Array<String?> = arrayOf()
    /**
     * Names sent as the groupBy array in report and PDF requests.
     */
    var grupPass = ArrayList<String>()
    var myDate = ""
    /**
     * Cutoff date in yyyy-MM-dd sent as filterBy; set at startup and by chooseFilter.
     */
    var filterBy = ""

    /**
     * Sends one page request built from the shared state and appends the returned rows to the
     * list; limits are sent as strings, and every entry of grupPass goes into groupBy.
     */
    fun sendRequestExpense() {

        val params = JsonObject()
        val vouchersType = JsonArray()
        val groupBy = JsonArray()

        vouchersType.add("Sales")
        params.add("vouchersType", vouchersType)
        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("startLimit", startLimit.toString())
        params.addProperty("endLimit", endLimit.toString())
        params.addProperty("searchTerm", searchTerm)
        params.addProperty("filterBy", filterBy)

        val size = grupPass.size

        for (i in 0 until size) {
            groupBy.add(grupPass.get(i))
        }
        params.add("groupBy", groupBy)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Reports/getInactiveCustomers"), params, object : ApiCallingInterface {

            override fun onSuccess(response: String, message: String) {
                try {

                    // Clearing isLoading first lets the scroll listener ask for the next page once
                    // this response is handled.
                    this@InactiveCustomerActivity.isLoading = false


                    inactiveCustomerItemAdapter.removeLoadingFooter()

                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("ledgersListing")

                    for (i in 0 until jsonArray.length()) {


                        var formattedDate = ""

                        val voucherDate = JsonHelper.getString(jsonArray.getJSONObject(i), "voucherDate")
                        // The server date text is reparsed from "yyyy-MM-dd hh:mm:ss" into "dd MMM
                        // yy" for display.
                        formattedDate = DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yy", voucherDate)


                        inactiveCustomerModels.add(InactiveCustomerModel(
                                JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerId"),
                                JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerName"),
                                formattedDate,
                                0,
                                JsonHelper.getString(jsonArray.getJSONObject(i), "masterReservedName"),
                                JsonHelper.getString(jsonArray.getJSONObject(i), "ledger_id")

                        ))
                    }

                    // getInt throws if either count is missing, which sends control to the catch
                    // block and ends paging.
                    val totalCountsPer = jsonObject.getInt("totalCountsPer")
                    val totalCustomers = jsonObject.getInt("totalCustomers")

                    tvCustomers.text = totalCustomers.toString()
                    tvTotalCustomer.text = totalCountsPer.toString() + " %"

                    /**  manage pagination start */
                    if (this@InactiveCustomerActivity.currentPage == PAGE_START) {
                        // Read only on the first page; since load-more always sets currentPage to
                        // 2, later responses never replace it.
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")

                    }
                    // The footer stays while the server count exceeds the loaded rows. With
                    // totalCounts 45: after 20 rows 45 > 20 keeps the footer; after 40 it stays;
                    // after 45 the check fails and the list is marked as the last page.
                    if (TOTAL_PAGES > this@InactiveCustomerActivity.inactiveCustomerModels.size) {
                        if (this@InactiveCustomerActivity.currentPage <= TOTAL_PAGES) {
                            inactiveCustomerItemAdapter.addLoadingFooter()
                        } else {
                            this@InactiveCustomerActivity.isLastPage = true
                            inactiveCustomerItemAdapter.removeLoadingFooter()

                        }
                    } else {
                        this@InactiveCustomerActivity.isLastPage = true
                        inactiveCustomerItemAdapter.removeLoadingFooter()
                    }
                    inactiveCustomerItemAdapter.notifyDataSetChanged()
                    /** manage pagination end */

                    if (inactiveCustomerModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE

                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE


                    }

                } catch (e: Exception) {
                    // On a parse error paging stops, but rows from earlier pages stay; the empty
                    // state shows only when nothing was loaded.
                    LogHelper.e(e.message)
                    this@InactiveCustomerActivity.isLastPage = true
                    inactiveCustomerItemAdapter.removeLoadingFooter()
                    inactiveCustomerItemAdapter.notifyDataSetChanged()
                    if (inactiveCustomerModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(errorMessage: String) {

                // A network failure zeroes both counters, stops paging and hides the list even if
                // earlier pages had been loaded.
                tvCustomers.text = "0"
                tvTotalCustomer.text = "0"


                this@InactiveCustomerActivity.isLastPage = true
                inactiveCustomerItemAdapter.removeLoadingFooter()

                tvNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }, isLoader)
    }

    /**
     * When the group names never loaded, this retries callLedgers instead of showing the dialog;
     * that call reloads the report on success.
     */
    fun chooseGroupBy() {
        if (groupBys.isEmpty()) {
            callLedgers()
        } else {
            val builder = AlertDialog.Builder(this)

            builder.setItems(groupBys) { dialog, which ->
                grupPass.clear()
                // Handle item click here
                tvCustomers.text = "0"
                tvTotalCustomer.text = "0"
                tvGroupByValue.text = groupBys[which]

                // Choosing index 0 sends every entry, including the "All Groups" label itself; any
                // other choice sends just that one name.
                if (which == 0) {
                    for (i in 0 until groupBys.size) {
                        grupPass.add(groupBys[i].toString())
                    }
                } else {
                    grupPass.add(groupBys[which].toString())

                }

                // The chosen groups take effect through a full reset of the list and paging state.
                callLedgerReports()


            }
            var layoutInflater: LayoutInflater = layoutInflater
            var view = layoutInflater.inflate(R.layout.dialog_title, null)
            var tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            tvTitle.setText(R.string.str_group_by)

            builder.setCustomTitle(view)

            val dialog = builder.create()

            dialog.show()


        }

    }

    /**
     * Requests up to 100 ledger groups with numeric limits, unlike the string limits of the report
     * requests.
     */
    fun callLedgers() {
        val params = JsonObject()


        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("startLimit", 0)
        params.addProperty("endLimit", 100)
        params.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgerGroups"), params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {


                val jsonObject = JSONObject(response).getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("ledgerGroups")

                // One extra slot holds "All Groups"; for 3 groups the array has 4 entries: "All
                // Groups" followed by the three names.
                groupBys = arrayOfNulls<String>(jsonArray.length() + 1)

                groupBys[0] = "All Groups"

                for (j in 0 until jsonArray.length()) {
                    groupBys[j + 1] = JsonHelper.getString(jsonArray.get(j) as JSONObject, "ledgerName")
                }
                // Starts with every name selected, matching the "All Groups" choice in
                // chooseGroupBy.
                for (k in 0 until groupBys.size) {
                    grupPass.add(groupBys.get(k).toString())
                }
                // The first report load begins here, so it always runs with the full group list.
                callLedgerReports()


            }

            override fun onFailure(errorMessage: String) {

                LogHelper.e(errorMessage)
            }
        })
    }

    /**
     * Hides the keyboard only when some view in the activity has focus.
     */
    fun hideKeyboard(activity: AppCompatActivity) {
        // Only hide the keyboard when a view has focus:
        val view = activity.currentFocus
        if (view != null) {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
        // Also sets the window's soft input mode to always hidden, so the keyboard stays closed
        // when focus returns.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Full reset: empties the rows and counters, puts paging back to the first page with offset 0,
     * and increments loadGeneration so pending delayed page loads are dropped before the new
     * request goes out.
     */
    fun callLedgerReports() {
        tvCustomers.text = "0"
        tvTotalCustomer.text = "0"
        inactiveCustomerModels.clear()
        inactiveCustomerItemAdapter.notifyDataSetChanged()

        this@InactiveCustomerActivity.currentPage = PAGE_START
        this@InactiveCustomerActivity.startLimit = 0
        this@InactiveCustomerActivity.isLoader = true
        this@InactiveCustomerActivity.isLoading = false
        this@InactiveCustomerActivity.isLastPage = false
        loadGeneration++

        sendRequestExpense()
    }

    /**
     * This is used for search typing. It works like callLedgerReports but with isLoader false, and
     * it goes through sendRequestExpenseForSearch, which replaces the list instead of appending to it.
     */
    fun callLedgerReportsForSearch() {
        // The same reset steps as callLedgerReports, including the generation bump.
        tvCustomers.text = "0"
        tvTotalCustomer.text = "0"
        inactiveCustomerModels.clear()
        inactiveCustomerItemAdapter.notifyDataSetChanged()

        this@InactiveCustomerActivity.currentPage = PAGE_START
        this@InactiveCustomerActivity.startLimit = 0
        this@InactiveCustomerActivity.isLoader = false
        this@InactiveCustomerActivity.isLoading = false
        this@InactiveCustomerActivity.isLastPage = false
        loadGeneration++
        sendRequestExpenseForSearch()
    }

    /**
     * Builds the same request as sendRequestExpense from searchTerm, filterBy and grupPass.
     */
    fun sendRequestExpenseForSearch() {

        val params = JsonObject()
        val vouchersType = JsonArray()
        val groupBy = JsonArray()

        vouchersType.add("Sales")
        params.add("vouchersType", vouchersType)
        params.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        params.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        params.addProperty("startLimit", startLimit.toString())
        params.addProperty("endLimit", endLimit.toString())
        params.addProperty("searchTerm", searchTerm)
        params.addProperty("filterBy", filterBy)

        val size = grupPass.size

        for (i in 0 until size) {
            groupBy.add(grupPass.get(i))
        }
        params.add("groupBy", groupBy)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Reports/getInactiveCustomers"), params, object : ApiCallingInterface {

            override fun onSuccess(response: String, message: String) {
                try {
                    // Each response replaces the list, so when several keystrokes fire overlapping
                    // requests, the response that arrives last decides what is shown.
                    inactiveCustomerModels.clear()
                    inactiveCustomerItemAdapter.notifyDataSetChanged()
                    this@InactiveCustomerActivity.isLoading = false


                    inactiveCustomerItemAdapter.removeLoadingFooter()

                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("ledgersListing")

                    for (i in 0 until jsonArray.length()) {

                        var formattedDate = ""

                        val voucherDate = JsonHelper.getString(jsonArray.getJSONObject(i), "voucherDate")
                        formattedDate = DateHelper.getFormattedDate("yyyy-MM-dd hh:mm:ss", "dd MMM yy", voucherDate)


                        inactiveCustomerModels.add(InactiveCustomerModel(
                                JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerId"),
                                JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerName"),
                                formattedDate,
                                0,
                                JsonHelper.getString(jsonArray.getJSONObject(i), "masterReservedName"),
                                JsonHelper.getString(jsonArray.getJSONObject(i), "ledger_id")
                        ))
                    }

                    val totalCountsPer = jsonObject.getInt("totalCountsPer")
                    val totalCustomers = jsonObject.getInt("totalCustomers")

                    tvCustomers.text = totalCustomers.toString()
                    tvTotalCustomer.text = totalCountsPer.toString() + " %"

                    /**  manage pagination start */
                    if (this@InactiveCustomerActivity.currentPage == PAGE_START) {
                        // The same pagination rules as sendRequestExpense apply, so a search
                        // result longer than one page can still be extended by scrolling, which
                        // appends through sendRequestExpense.
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")

                    }
                    if (TOTAL_PAGES > this@InactiveCustomerActivity.inactiveCustomerModels.size) {
                        if (this@InactiveCustomerActivity.currentPage <= TOTAL_PAGES) {
                            inactiveCustomerItemAdapter.addLoadingFooter()
                        } else {
                            this@InactiveCustomerActivity.isLastPage = true
                            inactiveCustomerItemAdapter.removeLoadingFooter()

                        }
                    } else {
                        this@InactiveCustomerActivity.isLastPage = true
                        inactiveCustomerItemAdapter.removeLoadingFooter()
                    }
                    inactiveCustomerItemAdapter.notifyDataSetChanged()
                    /** manage pagination end */

                    if (inactiveCustomerModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE

                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE


                    }

                } catch (e: Exception) {
                    // The same error handling as the paging request: paging stops, and the empty
                    // state shows only when no rows are left.
                    LogHelper.e(e.message)
                    this@InactiveCustomerActivity.isLastPage = true
                    inactiveCustomerItemAdapter.removeLoadingFooter()
                    inactiveCustomerItemAdapter.notifyDataSetChanged()
                    if (inactiveCustomerModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            }

            // Failure clears the counters and shows the empty state, as in sendRequestExpense.
            override fun onFailure(errorMessage: String) {

                tvCustomers.text = "0"
                tvTotalCustomer.text = "0"


                this@InactiveCustomerActivity.isLastPage = true
                inactiveCustomerItemAdapter.removeLoadingFooter()

                tvNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }, isLoader)
    }


    companion object {

        /**
         * Number of the first page; the pagination checks compare currentPage against it.
         */
        const val PAGE_START = 1
    }


    /**
     * Submitting adds nothing; searching is driven entirely by onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String?) = false

    /**
     * Each option sets filterBy to a cutoff date and resets the list. Index 0 uses cur_date
     * itself, so the day count is 0 and the label shows "0" without "Days". Indices 1 to 5 go back
     * 30, 60, 90, 120 and 180 days and show the array text. Index 6 opens a date picker.
     */
    fun chooseFilter() {
        var e = ""
        val groupByArray = resources.getStringArray(R.array.filter_days)

        val builder = AlertDialog.Builder(this)

        builder.setItems(groupByArray) { dialog, which ->

            var cc = Calendar.getInstance()
            when (which) {
                0 -> {
                    cc.time = cur_date
                    // Sets the year to its own value, so the cutoff here is cur_date unchanged.
                    cc.set(Calendar.YEAR, cc.get(Calendar.YEAR))
                    e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
                    val today = Date()
                    val days_between_today_and_selected = getUnitBetweenDates(cur_date, cc.time, TimeUnit.DAYS)

                    updateDate(e, days_between_today_and_selected.toString())
                    filterBy = e

                    callLedgerReports()
                }
                1 -> {

                    cc.time = cur_date
                    cc.add(Calendar.DAY_OF_MONTH, -30)
                    e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)

                    updateDate(e, groupByArray[which])
                    filterBy = e

                    callLedgerReports()

                }

                2 -> {
                    cc.time = cur_date
                    cc.add(Calendar.DAY_OF_MONTH, -60)
                    e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)

                    updateDate(e, groupByArray[which])
                    filterBy = e
                    callLedgerReports()
                }

                3 -> {
                    cc.time = cur_date
                    cc.add(Calendar.DAY_OF_MONTH, -90)
                    e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)

                    updateDate(e, groupByArray[which])
                    filterBy = e
                    callLedgerReports()

                }
                4 -> {
                    cc.time = cur_date
                    cc.add(Calendar.DAY_OF_MONTH, -120)
                    e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)

                    updateDate(e, groupByArray[which])
                    filterBy = e
                    callLedgerReports()
                }
                5 -> {
                    cc.time = cur_date
                    cc.add(Calendar.DAY_OF_MONTH, -180)
                    e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
                    updateDate(e, groupByArray[which])
                    filterBy = e
                    callLedgerReports()
                }
                // The picker starts on the current date and cannot go past now.
                6 -> {
                    val year = cc.get(Calendar.YEAR)
                    val month = cc.get(Calendar.MONTH)
                    val day = cc.get(Calendar.DATE)

                    dpd = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        cc.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                        cc.set(Calendar.MILLISECOND, 0)


                        e = DateHelper.getFormattedDate("yyyy-MM-dd", cc)
                        val today = Date()
                        val days_between_today_and_selected = getUnitBetweenDates(cur_date, cc.time, TimeUnit.DAYS)

                        updateDate(e, days_between_today_and_selected.toString() + " Days")
                        filterBy = e

                        callLedgerReports()
                    }, year, month, day)
                    // Limits the picker to dates up to the present moment.
                    dpd.getDatePicker().maxDate = System.currentTimeMillis()

                    dpd.show()
                }

            }

        }
        var layoutInflater: LayoutInflater = layoutInflater
        var view = layoutInflater.inflate(R.layout.dialog_title, null)
        var tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_group_by)

        builder.setCustomTitle(view)

        val dialog = builder.create()

        dialog.show()

    }

    /**
     * Subtracts end from start, so the result is positive when endDate is earlier;
     * TimeUnit.convert truncates, so 36 hours gives 1 day.
     */
    fun getUnitBetweenDates(startDate: Date, endDate: Date, unit: TimeUnit): Long {
        val diffInMillisec = startDate.time - endDate.time

        return unit.convert(diffInMillisec, TimeUnit.MILLISECONDS)
    }

    /**
     * An empty query clears the term and reloads everything. Queries of 1 or 2 characters change
     * nothing, so the previous term and list remain. From 3 characters, each change triggers a new
     * request; typing "abcd" sends one for "abc" and one for "abcd".
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        if (newText!!.isEmpty()) {
            searchTerm = ""
            callLedgerReportsForSearch()
            return false

        } else {

            if (newText.length > 2) {
                searchTerm = newText
                callLedgerReportsForSearch()

            }
        }
        // Returns false only for the empty-text case above.
        return true

    }

    /**
     * Writes the cutoff label as "<inactive since text> <days>", adding " Days" only when days is
     * exactly "All"; the trimmed date is kept in myDate.
     */
    fun updateDate(date: String, days: String) {
        myDate = date.trim()

        if (days == "All") {

            tvDate.text = "${resources.getString(R.string.str_inactive_since)} ${days.trim()} Days"
        } else {

            tvDate.text = "${resources.getString(R.string.str_inactive_since)} ${days.trim()}"
        }

    }

    /**
     * Only sends when checkPermissions reports both storage permissions; otherwise nothing happens
     * here, and onRequestPermissionsResult calls this again once PermissionHelper approves.
     */
    private fun shareReport() {
        if (PermissionHelper.getInstance(this).checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            val params = JsonObject()
            val vouchersType = JsonArray()
            val groupBy = JsonArray()

            vouchersType.add("Sales")
            params.add("vouchersType", vouchersType)
            // Compared with the list request, this one has no paging limits and adds the paid flag
            // as "1" or "0" plus the user's currency name.
            params.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            params.addProperty("userId", LoginHelper.getInstance().userData.userId)
            params.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            params.addProperty("filterBy", filterBy)

            val size = grupPass.size

            for (i in 0 until size) {
                groupBy.add(grupPass.get(i))
            }
            params.add("groupBy", groupBy)
            params.addProperty("searchTerm", searchTerm)

            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("PDFs/getPDFForInactiveCustomers"), params, object : ApiCallingInterface {

                override fun onSuccess(response: String, message: String) {
                    try {

                        // The SDK check happens after the request returns, so on versions below 19
                        // the server call is still made before the message is shown.
                        if (Build.VERSION.SDK_INT < 19) {
                            ToastHelper.displayDialog(this@InactiveCustomerActivity, resources.getString(R.string.str_your_phone_not_support_create_pdf))
                        } else {

                            val jsonObject = JSONObject(response).getJSONObject("data")

                            // The loading indicator is dismissed on every path after this:
                            // conversion success, conversion failure and the catch block.
                            LoadingHelper.getInstance().show(this@InactiveCustomerActivity)

                            // The server supplies both the file name and the HTML to render; the
                            // PDF is written to the path FileHelper builds from that name.
                            val pdfFilePath = FileHelper.getPdfFilePath(JsonHelper.getString(jsonObject, "fileName"))
                            Html2Pdf.Companion.Builder().context(this@InactiveCustomerActivity).html(JsonHelper.getString(jsonObject, "htmlString")).file(File(pdfFilePath)).build().convertToPdf(object : Html2Pdf.OnCompleteConversion {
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
                    } catch (e: java.lang.Exception) {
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
     * Offers actions for the generated PDF: index 0 views it in ShowPdfActivity, 1 shares it, 2
     * prints it, 3 closes the dialog.
     */
    private fun showPdfOptionDialog(filePath: String) {

        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        val items = resources.getStringArray(R.array.group_of_sharepdf)
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> {
                    val showIntent = Intent(this, ShowPdfActivity::class.java)
                    showIntent.putExtra("name", "Live Keeping - PDF")
                    showIntent.putExtra("ledgers", filePath)
                    Utility.callActivity(this, showIntent)
                }
                1 -> {
                    val intent = Intent(Intent.ACTION_SEND)
                    // The file is shared through a FileProvider content URI under the app's
                    // authority string rather than a raw path.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, resources.getString(R.string.file_provider_authority), File(filePath)))
                    intent.type = "application/pdf"
                    // Assigning flags replaces any existing ones; persistable permission is then
                    // added on top of read permission.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    startActivity(intent)
                }
                2 -> {
                    val urlFile = filePath
                    // The print job is named after the text past the last slash, so
                    // "/a/b/report.pdf" becomes "report.pdf".
                    val pureFileName = urlFile.substring(urlFile.lastIndexOf("/") + 1)
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager

                    try {
                        val printAdapter = MyPdfAdpater(this, filePath)
                        // The file name is used as the print job name. Any error while
                        // starting the print is caught and only printed.
                        printManager.print(pureFileName, printAdapter, PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                3 -> {
                    // Here dialog is the lambda's own DialogInterface parameter, which shadows the
                    // dialog field.
                    dialog?.dismiss()
                }
            }
        }

        // Kept in the field so the dialog object outlives this call.
        this.dialog = builder.create()
        this.dialog?.show()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionHelper decides whether the result counts as approval; on approval the share
        // flow restarts from the beginning.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                shareReport()
            }
        })
    }

    /**
     * Back first closes an open search; only when search is closed does it end the activity
     * through Utility.killActivity.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen) {
            searchingView.closeSearch()
        } else {
            Utility.killActivity(this)
        }
    }

}
