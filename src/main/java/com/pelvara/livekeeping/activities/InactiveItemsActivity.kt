/*
 * Shows a paged list of inactive stock items fetched from Reports/getInactiveItems, filtered by a
 * cut-off date (filterBy), a search term and a sort key, and exports the same query as a shareable
 * PDF. callLedgerItems and callLedgerItemsForSearch clear the list and paging state, bump
 * loadGeneration and then send the first request. ItemsScrollListener advances startLimit and
 * calls sendRequestExpense to append later pages. The success handlers parse each row into
 * InactiveItemsModel, update the totals and decide whether a loading footer stays. The days
 * filter, the sort dialog and the search box each change one request field and restart from the
 * first page, while shareReport leads through ShareReportApiCallback to showPdfOptionDialog.
 */
package com.pelvara.livekeeping.activities

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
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
import com.pelvara.livekeeping.adapters.InactiveItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.DateHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.PermissionHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.InactiveItemsModel
import com.pelvara.livekeeping.pdf.MyPdfAdpater
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_inactive_items.*
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class InactiveItemsActivity : AppCompatActivity(), OnItemClickListener,
    SearchingViewTwo.OnQueryTextListener {

    /**
     * Set from the first page's "totalCounts" and then compared with the number of loaded rows, so
     * it acts as a total row count. ItemsScrollListener still reports it as the page total.
     */
    var TOTAL_PAGES = 0
    /**
     * True once no further page should be requested. Every reset sets it back to false.
     */
    var isLastPage = false
    lateinit var inactiveItemAdapter: InactiveItemAdapter
    lateinit var calendar: Calendar
    lateinit var cur_date: Date
    lateinit var dpd: DatePickerDialog
    var inactiveitemslist = ArrayList<InactiveItemsModel>()
    var isLoader = true
    /**
     * True while a load-more request started by the scroll listener is pending. It is read by
     * ItemsScrollListener.isLoading and cleared when a response arrives.
     */
    var isLoading = true
    /**
     * Incremented on every reset, so a delayed load-more scheduled before the reset can tell that
     * it is stale and skip its request.
     */
    var loadGeneration = 0
    /**
     * Holds PAGE_START for the first request after a reset and 2 after any load-more, because
     * loadMoreItems sets it to PAGE_START before incrementing it.
     */
    var currentPage = InactiveItemsActivity.PAGE_START
    /**
     * The row offset sent to the server. It grows by endLimit (20) on each load-more, giving 0,
     * 20, 40 and so on.
     */
    var startLimit = 0
    var endLimit = 20
    var searchTerm = ""
    var groupBys : Array<String> = arrayOf()
    /**
     * filterBy holds a yyyy-MM-dd cut-off date sent as the filter. sortBy holds one of the column
     * keys set in chooseFilter.
     */
    var filterBy = ""
    var sortBy = ""

    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inactive_items)

        //Current Date and Time Assign
        cur_date = Date()
        calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR))
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH))
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH))
        DateHelper.getFormattedDate("dd MMM yy", calendar)
        // cur_date is the current moment, time of day included, and every day filter counts back
        // from it.
        cur_date = calendar.getTime()

        tvTitle?.text = resources.getString(R.string.str_inactive_item)
        llLeftOne.setOnClickListener {
            onBackPressed()
        }
        ivRightOne.setImageResource(R.drawable.ic_action_search)
        ivRightTwo.setImageResource(R.drawable.small_menu)
        ivRightThree.setImageResource(R.drawable.ic_action_filter)
        ivRightFour.setImageResource(R.drawable.ic_action_share)
        // The default filter is 30 days before cur_date, which matches the "30 Days" label shown
        // before any choice is made.
        var cal: Calendar? = Calendar.getInstance()
        cal!!.setTime(cur_date);
        cal!!.add(Calendar.DATE, -30);
        updateDate("", "30 Days")
        filterBy = DateHelper.getFormattedDate("yyyy-MM-dd" ,cal!!)
        sortBy = "stockItemName"

        inactiveItemAdapter = InactiveItemAdapter(this, inactiveitemslist, this)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        val dyDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dyDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dyDecoration)
        recyclerView.adapter = inactiveItemAdapter
        llRightOne.setOnClickListener {
            searchingView.showSearch(true)
        }
        llRightTwo.setOnClickListener {
            chooseDaysFilter()
        }

        llRightThree.setOnClickListener {
            chooseFilter()
        }
        llRightFour.setOnClickListener {
            shareReport()
        }
        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)
        // Scrolling near the end of the list triggers ItemsScrollListener.loadMoreItems, which
        // appends the next page.
        recyclerView.addOnScrollListener(ItemsScrollListener(this, layoutManager, layoutManager))

        fram_out.setOnClickListener {
            hideKeyboard()
        }
        // Pull to refresh restarts from the first page with the current filter, search and sort.
        // The spinner is stopped at once rather than when the response arrives.
        swipeToRefresh.setOnRefreshListener { callLedgerItems(); swipeToRefresh.isRefreshing = false }

        // The first load uses the default 30-day filter and the name sort set above.
        callLedgerItems()


    }

    override fun onBackPressed() {
        // Back first closes an open search box. It only leaves the activity when no search is
        // open.
        if (searchingView.isSearchOpen) {
            searchingView.closeSearch()
        }else{
            super.onBackPressed()
            Utility.killActivity(this)
        }
    }

    override fun onItemClick(position: Int) {

        // The detail screen opens only from the callGetUserPermissions callback, keyed by the
        // clicked row's item name.
        ApplicationLoader.getInstance().callGetUserPermissions(this) {
            Utility.callActivity(
                this,
                MasterItemDetailsActivity::class.java,
                "itemName",
                inactiveitemslist[position].itemName
            )
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {

        return false
    }

    /**
     * A search is sent only for empty text or for more than two characters. Clearing the text
     * reloads with no search term and returns false, while 1 or 2 characters change nothing. For
     * example, "ab" keeps the previous results and "abc" searches. A null newText throws at the !!
     * check.
     */
    override fun onQueryTextChange(newText: String?): Boolean {

        when {
            newText!!.isEmpty() -> {
                searchTerm = ""
                callLedgerItemsForSearch()
                return false
            }
            newText.length > 2 -> {
                searchTerm = newText
                callLedgerItemsForSearch()
                return true
            }
            else -> {
                return true
            }
        }
    }

    /**
     * Clears the counters, the list and the paging fields before the request, so the response is
     * appended to an empty list. isLoader is true here, unlike in the search reset, and it is
     * forwarded to callPostApi.
     */
    fun callLedgerItems() {

        tvItems.text = "0"
        tvTotalItems.text = "0"
        inactiveitemslist.clear()
        inactiveItemAdapter.notifyDataSetChanged()
        currentPage = InactiveItemsActivity.PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        // Bumping loadGeneration cancels any load-more still waiting in ItemsScrollListener's
        // delayed post.
        loadGeneration++
        sendRequestExpense()
    }

    /**
     * Builds the request from the shared state (startLimit, endLimit, searchTerm, filterBy and
     * sortBy) and appends each returned row to inactiveitemslist. The first page and every
     * load-more use this same request.
     */
    fun sendRequestExpense() {

        // Request PAram
        val requestParam = JsonObject()
        val vouchersType = JsonArray()
        vouchersType.add("Sales")
        requestParam.add("vouchersType", vouchersType)
        requestParam.addProperty("userId", LoginHelper.getInstance().userData.userId)
        requestParam.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // The limits are sent as strings, for example startLimit "20" and endLimit "20" for the
        // second page.
        requestParam.addProperty("startLimit", "" + startLimit)
        requestParam.addProperty("endLimit", "" + endLimit)
        requestParam.addProperty("searchTerm", searchTerm)
        requestParam.addProperty("filterBy", filterBy)
        requestParam.addProperty("sortBy", sortBy)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Reports/getInactiveItems"),
            requestParam,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        isLoading = false
                        // The footer added after the previous page is removed before new rows are
                        // appended, so it is not left between pages.
                        inactiveItemAdapter.removeLoadingFooter()

                        val jsonObjectData = JSONObject(response).getJSONObject("data")
                        val jsonArray = jsonObjectData.getJSONArray("stockItemsListing")

                        for (i in 0 until jsonArray.length()) {

                            // voucherDate arrives in the pattern yyyy-MM-dd hh:mm:ss and is shown
                            // as dd MMM yy.
                            var formattedDate = DateHelper.getFormattedDate(
                                "yyyy-MM-dd hh:mm:ss",
                                "dd MMM yy",
                                jsonArray.getJSONObject(i).getString("voucherDate")
                            )

                            // Quantity and unit are joined with a space, so "5" and "pcs" give "5
                            // pcs".
                            var qty = jsonArray.getJSONObject(i).getString("qty") +
                                    " " + jsonArray.getJSONObject(i).getString("unit")

                            inactiveitemslist.add(
                                InactiveItemsModel(
                                    "",
                                    jsonArray.getJSONObject(i).getString("stockItemName"),
                                    qty,
                                    Utility.getAbsoluteAmountInFormatDebitCredit(
                                        jsonArray.getJSONObject(i).getString(
                                            "amount"
                                        )
                                    ),
                                    formattedDate
                                )
                            )
                        }

                        var tvItemSize = jsonObjectData.getInt("totalItems")
                        var totalCountsPer = jsonObjectData.getInt("totalCountsPer")

                        tvItems.text = tvItemSize.toString()
                        // totalCountsPer is shown with a percent sign, so 12 becomes "12 %".
                        tvTotalItems.text = totalCountsPer.toString() + " %"

                        // The total is read only on the first page and kept for later pages.
                        if (currentPage == InactiveItemsActivity.PAGE_START) TOTAL_PAGES =
                            jsonObjectData.getInt("totalCounts")

                        // Example with totalCounts 45: after the first page, 45 > 20 rows, so a
                        // footer is added. After the third page all 45 rows are loaded, the check
                        // fails, and isLastPage stops further loads.
                        if (TOTAL_PAGES > inactiveitemslist.size) {
                            if (currentPage <= TOTAL_PAGES){
                                inactiveItemAdapter.addLoadingFooter()
                            }  else{
                                isLastPage = true
                                inactiveItemAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            inactiveItemAdapter.removeLoadingFooter()
                        }

                        inactiveItemAdapter.notifyDataSetChanged()
                        if (inactiveitemslist.size == 0) {
                            tvNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            tvNoData.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // Any parse error, such as a missing "data" key, ends paging. Rows already
                        // appended stay, and the empty view is shown only when there are none.
                        LogHelper.e(e.message)
                        isLastPage = true
                        inactiveItemAdapter.removeLoadingFooter()
                        inactiveItemAdapter.notifyDataSetChanged()
                        if (inactiveitemslist.size == 0) {
                            tvNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        }
                    }
                }

                override fun onFailure(errorMessage: String) {

                    // On failure the counters read 0, paging stops and the empty-data view
                    // replaces the list.
                    tvItems.text = "0"
                    tvTotalItems.text = "0"
                    isLastPage = true
                    inactiveItemAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            },
            isLoader
        )
    }


    /**
     * Performs the same reset as callLedgerItems, except that isLoader is false, so each search
     * request is sent with it off.
     */
    fun callLedgerItemsForSearch() {

        tvItems.text = "0"
        tvTotalItems.text = "0"
        inactiveitemslist.clear()
        inactiveItemAdapter.notifyDataSetChanged()
        currentPage = InactiveItemsActivity.PAGE_START
        startLimit = 0
        isLoader = false
        isLoading = false
        isLastPage = false
        loadGeneration++
        sendRequestExpenseForSearch()
    }

    /**
     * Sends the same request as sendRequestExpense, but its success handler clears the list first.
     * When several keystrokes' responses arrive, each one replaces the list instead of stacking
     * onto it. Later pages still go through sendRequestExpense via the scroll listener.
     */
    fun sendRequestExpenseForSearch() {

        // Request PAram
        val requestParam = JsonObject()
        val vouchersType = JsonArray()
        vouchersType.add("Sales")
        requestParam.add("vouchersType", vouchersType)
        requestParam.addProperty("userId", LoginHelper.getInstance().userData.userId)
        requestParam.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        requestParam.addProperty("startLimit", "" + startLimit)
        requestParam.addProperty("endLimit", "" + endLimit)
        requestParam.addProperty("searchTerm", searchTerm)
        requestParam.addProperty("filterBy", filterBy)
        requestParam.addProperty("sortBy", sortBy)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Reports/getInactiveItems"),
            requestParam,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {

                        inactiveitemslist.clear()
                        inactiveItemAdapter.notifyDataSetChanged()
                        isLoading = false
                        inactiveItemAdapter.removeLoadingFooter()

                        val jsonObjectData = JSONObject(response).getJSONObject("data")
                        val jsonArray = jsonObjectData.getJSONArray("stockItemsListing")

                        for (i in 0 until jsonArray.length()) {

                            var formattedDate = DateHelper.getFormattedDate(
                                "yyyy-MM-dd hh:mm:ss",
                                "dd MMM yy",
                                jsonArray.getJSONObject(i).getString("voucherDate")
                            )

                            var qty = jsonArray.getJSONObject(i).getString("qty") +
                                    " " + jsonArray.getJSONObject(i).getString("unit")

                            inactiveitemslist.add(
                                InactiveItemsModel(
                                    "",
                                    jsonArray.getJSONObject(i).getString("stockItemName"),
                                    qty,
                                    Utility.getAbsoluteAmountInFormatDebitCredit(
                                        jsonArray.getJSONObject(i).getString(
                                            "amount"
                                        )
                                    ),
                                    formattedDate
                                )
                            )
                        }

                        var tvItemSize = jsonObjectData.getInt("totalItems")
                        var totalCountsPer = jsonObjectData.getInt("totalCountsPer")

                        tvItems.text = tvItemSize.toString()
                        tvTotalItems.text = totalCountsPer.toString() + " %"

                        if (currentPage == InactiveItemsActivity.PAGE_START) TOTAL_PAGES =
                            jsonObjectData.getInt("totalCounts")

                        if (TOTAL_PAGES > inactiveitemslist.size) {
                            if (currentPage <= TOTAL_PAGES){
                                inactiveItemAdapter.addLoadingFooter()
                            }  else{
                                isLastPage = true
                                inactiveItemAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            inactiveItemAdapter.removeLoadingFooter()
                        }

                        inactiveItemAdapter.notifyDataSetChanged()
                        if (inactiveitemslist.size == 0) {
                            tvNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            tvNoData.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                        isLastPage = true
                        inactiveItemAdapter.removeLoadingFooter()
                        inactiveItemAdapter.notifyDataSetChanged()
                        if (inactiveitemslist.size == 0) {
                            tvNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        }
                    }
                }

                override fun onFailure(errorMessage: String) {

                    tvItems.text = "0"
                    tvTotalItems.text = "0"
                    isLastPage = true
                    inactiveItemAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            },
            isLoader
        )
    }

    /**
     * Returns startDate minus endDate in the given unit, and TimeUnit.convert truncates the
     * result. With a start of 15:00 on the 20th and an end of midnight on the 10th, the result is
     * 10 days. An end after the start gives a negative count.
     */
    fun getUnitBetweenDates(startDate: Date, endDate: Date, unit: TimeUnit): Long {
        val diffInMillisecond = startDate.time - endDate.time
        return unit.convert(diffInMillisecond, TimeUnit.MILLISECONDS)
    }

    /**
     * Sets the "inactive since" label from days alone. "All" gets " Days" appended, and any other
     * text is used as given, such as "30 Days" from the filter array.
     */
    fun updateDate(date: String, days: String) {
        if (days == "All") {
            tvDate.text = resources.getString(R.string.str_inactive_since) + " " + days.trim()+" Days"
        } else {
            tvDate.text = resources.getString(R.string.str_inactive_since) + " " + days.trim()
        }

    }

    // Hide Keyboard Dynamically
    fun AppCompatActivity.hideKeyboard() {

        // Hides the keyboard from the focused view, if there is one, and then keeps soft input
        // hidden for the window.
        var view = currentFocus

        if (view != null) {
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // Setting SOFT_INPUT_STATE_ALWAYS_HIDDEN also covers the case where no view has focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Maps the sort dialog's positions 0 to 3 to server sort keys, so the order in
     * R.array.filter_group must match. Each choice reloads from the first page and keeps the
     * current filter and search.
     */
    fun chooseFilter() {

        val groupByArray = resources.getStringArray(R.array.filter_group)
        var builder = AlertDialog.Builder(this)
        builder.setItems(groupByArray) { di, i ->
            when (i) {

                0 -> {
                    sortBy = "stockItemName"
                    callLedgerItems()
                }
                1 -> {
                    sortBy = "amount"
                    callLedgerItems()
                }
                2 -> {
                    sortBy = "qty"
                    callLedgerItems()
                }
                3 -> {
                    sortBy = "voucherDate"
                    callLedgerItems()
                }
            }
        }

        val viewTitle = layoutInflater.inflate(R.layout.dialog_title, null)
        viewTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_group_by)

        builder.setCustomTitle(viewTitle)
        builder.create().show()
    }

    /**
     * The empty e is only a starting value. DaysFilterClickListener keeps its own copy and
     * overwrites it.
     */
    fun chooseDaysFilter() {

        var e = ""
        var groupByArray = resources.getStringArray(R.array.filter_days)
        var builder = AlertDialog.Builder(this)
        builder.setItems(groupByArray, DaysFilterClickListener(this@InactiveItemsActivity, e,groupByArray))

        val viewTitle = layoutInflater.inflate(R.layout.dialog_title, null)
        viewTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_group_by)

        builder.setCustomTitle(viewTitle)
        builder.create().show()
    }

    //region Pdf Code
    // Share Pdf Report
    private fun shareReport() {
        // Continues only when the storage permissions are already granted. Otherwise
        // onRequestPermissionsResult calls shareReport again once PermissionHelper reports
        // approval.
        if (PermissionHelper.getInstance(this).checkPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            // The PDF request reuses filterBy, searchTerm and sortBy but sends no startLimit or
            // endLimit. It also adds isPaid as "1" or "0" and the currency name.
            val requestParam = JsonObject()
            val vouchersType = JsonArray()
            vouchersType.add("Sales")
            requestParam.add("vouchersType", vouchersType)
            requestParam.addProperty("isPaid", if (LoginHelper.getInstance().userData.isPaid) "1" else "0")
            requestParam.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
            requestParam.addProperty("userId", LoginHelper.getInstance().userData.userId)
            requestParam.addProperty("currencySymbol", LoginHelper.getInstance().userData.currencyName)
            requestParam.addProperty("filterBy", filterBy)
            requestParam.addProperty("searchTerm", searchTerm)
            requestParam.addProperty("sortBy", sortBy)

            // ShareReportApiCallback handles the response: it turns the returned HTML into a PDF
            // and then calls showPdfOptionDialog.
            ApiCallingHelper().callPostApi(
                this,
                WebLinks.getUrl("PDFs/getPDFForInactiveItems"),
                requestParam, ShareReportApiCallback(this)
            )
        }
    }

    // Show Options
    internal fun showPdfOptionDialog(filePath: String) {
        // Option positions follow R.array.group_of_sharepdf: 0 views the file, 1 shares it, 2
        // prints it and 3 closes the dialog.
        var filePathVal = filePath
        var builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.str_choose_your_options))
        var options = resources.getStringArray(R.array.group_of_sharepdf)

        builder.setItems(options, DialogInterface.OnClickListener { di, i ->
            when (i) {

                0 -> {
                    val intent = Intent(this@InactiveItemsActivity, ShowPdfActivity::class.java)
                    intent.putExtra("name", "Inactive Item Report")
                    // ShowPdfActivity receives the file path under the "ledgers" extra.
                    intent.putExtra("ledgers", filePathVal)
                    Utility.callActivity(this@InactiveItemsActivity, intent)
                }

                1 -> {
                    // The file is shared through a FileProvider content URI built with the app's
                    // authority string, and read access is granted to the receiving app.
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this,
                            resources.getString(R.string.file_provider_authority),
                            File(filePathVal)
                        )
                    )
                    shareIntent.type = "application/pdf"
                    // Assigning flags replaces any earlier ones before the persistable grant is
                    // added.
                    shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    this@InactiveItemsActivity.startActivity(shareIntent)
                }

                2 -> {
                    val fileName = File(filePathVal).name
                    val printManager =
                        this@InactiveItemsActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    try {
                        val printAdapter = MyPdfAdpater(this@InactiveItemsActivity, filePathVal)
                        // The print job is named with the file name. Any print failure is
                        // only printed to the log.
                        printManager.print(
                            fileName,
                            printAdapter, PrintAttributes.Builder().build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                3 -> {
                    di?.dismiss()
                }
            }
        })

        dialog = builder.create()
        if (dialog != null) {
            dialog!!.show()
        }
    }

    // region Get Permission Results
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The result is forwarded to PermissionHelper, and only its approval callback is handled
        // here, by retrying the share.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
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

    companion object {

        /**
         * The currentPage value for a fresh first request.
         */
        const val PAGE_START = 1
    }
    //endregion

}
