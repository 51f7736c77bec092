/*
 * Shows a paged list of stock items with quantity, rate and value. The figures are the closing
 * ones when the intent's isBalanceSheet extra is true and the opening ones otherwise. Every fetch
 * posts the user, company, financial-year date range, an offset/size window and the search term to
 * Reports/getStockSummary, then turns each stockSummary row into a TrialBalanceDetailStockModel in
 * itemlist. A full reload (startup, swipe refresh, year arrows) resets the window through
 * callTrialBalanceDetail. Scrolling appends further windows through getStockSummery, and typing
 * replaces the list through getStockSummeryForSearch. The paging flags and the window are shared
 * fields that these paths and the scroll listener read and reset.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.TrialBalanceDetailStockItemsAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.TrialBalanceDetailStockModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject

import java.util.ArrayList
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_trial_balance_detail_stock_items.*

import org.json.JSONObject

/**
 * Acts as its own search-text listener and row-click listener, so searchingView and the adapter
 * call back into onQueryTextChange and onItemClick here.
 */
class TrialBalanceDetailStockItemsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener, OnItemClickListener
{
    companion object
    {
        // Page number of a fresh load; getStockSummery reads totalCounts only while currentPage
        // equals it.
        const val PAGE_START = 1
    }
    // True selects the closing balance, rate and value and the "Closing Stock" title; false
    // selects the opening ones. Read once in onCreate.
    var IsBalanceshit = false
    // Holds the server's totalCounts record count, not a page count. It is compared against
    // itemlist.size to decide whether more rows remain.
    var TOTAL_PAGES = 0
    var isLastPage = false
    // Offset sent as startLimit: 0 for a fresh or search load, then raised by endLimit on each
    // scroll load, e.g. 0, 20, 40.
    var startLimit = 0

    lateinit var trialBalanceDetailStockItemsAdapter: TrialBalanceDetailStockItemsAdapter
    var itemlist: ArrayList<TrialBalanceDetailStockModel> = ArrayList()
    // Passed as the last argument of every callPostApi. It is true for full reloads and false for
    // scroll loads and for searches of three or more characters.
    var isLoader: Boolean = true
    // Returned to the scroll listener by isLoading(). It turns true when a scroll load is
    // scheduled and false only when a response succeeds.
    var isLoading: Boolean = true
    var currentPage: Int = PAGE_START
    // Window size: sent as endLimit and added to startLimit per scroll load, so each request asks
    // for up to 20 rows.
    var endLimit: Int = 20
    // Sent with every fetch, scroll loads included, so paging continues inside the current search
    // results.
    private var searchTerm = ""
    var quantity = ""
    var startDate = ""
    var endDate = ""
    // A separate Calendar instance, so the year arrows shift only this copy and not
    // ApplicationLoader's calendar.
    var currentCalendar = Calendar.getInstance()


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial_balance_detail_stock_items)

        IsBalanceshit = intent.getBooleanExtra("isBalanceSheet",false)

        if (!IsBalanceshit)
        {
            tvTitle.text = "Opening Stock"
        }
        else
        {
            tvTitle.text = "Closing Stock"
        }

        // Copies the app-wide date into this activity's calendar. The start and end dates read
        // next are at once overwritten by updateFinancialYear from that calendar.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate
        updateFinancialYear()

        // The adapter is given this same itemlist instance, so every fetch mutates the list in
        // place and then calls notifyDataSetChanged.
        trialBalanceDetailStockItemsAdapter = TrialBalanceDetailStockItemsAdapter(this,itemlist,this)

        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        //divide the recyclerviewItems
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = trialBalanceDetailStockItemsAdapter

        // isLastPage() and isLoading() return the activity fields, so the listener sees the state
        // left by each response and each reset.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(mLayoutManager)
        {
            override fun isLastPage(): Boolean
            {
                return isLastPage
            }

            override fun isLoading(): Boolean
            {
                return isLoading
            }

            override fun loadMoreItems()
            {
                // currentPage is reset and then incremented, so after any scroll load it is 2. The
                // first-page check in getStockSummery therefore never re-reads totalCounts.
                currentPage = PAGE_START
                // Moves the window, e.g. startLimit 0 becomes 20 with endLimit 20. isLoading turns
                // true at once, so isLoading() reports it during the one-second wait.
                startLimit += endLimit
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage += 1
                // The fetch runs 1000 ms later on the thread whose looper this Handler was created
                // with.
                Handler().postDelayed(object : Runnable
                {
                    override fun run() {
                        getStockSummery()
                    }
                }, 1000)
            }

            override fun getTotalPageCount(): Int
            {
                return TOTAL_PAGES
            }
        })


        llLeft.setOnClickListener {
            onBackPressed()
        }

        ivRight.setImageResource(R.drawable.ic_action_search)
        llRight.setOnClickListener {
            searchingView.showSearch(true)
        }
        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)


        ivArrowLeft.setOnClickListener {
            decreaseYear()
        }
        ivArrowRight.setOnClickListener {
            increaseYear()
        }


        // The spinner is cleared as soon as callTrialBalanceDetail returns, without waiting for
        // onSuccess or onFailure.
        swipeToRefresh.setOnRefreshListener(
            {
                callTrialBalanceDetail()
                swipeToRefresh.isRefreshing = false
            }
        )

        callTrialBalanceDetail()
    }
    // Full reload: empties the list, resets offset, page and paging flags, and fetches with
    // isLoader true. It is used at startup, on swipe refresh and after a year change.
    fun callTrialBalanceDetail() {
        itemlist.clear()
        trialBalanceDetailStockItemsAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        getStockSummery()
    }
    // Fetches the window starting at startLimit and appends its rows to itemlist. It never clears
    // the list, so callers reset it first when they want a fresh result.
    fun getStockSummery() {

        var params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("startDate",startDate)
        params.addProperty("endDate",endDate)
        params.addProperty("startLimit",startLimit.toString())
        params.addProperty("endLimit",endLimit.toString())
        params.addProperty("searchTerm",searchTerm)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Reports/getStockSummary"), params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {

                    // isLoading is cleared before parsing so a later scroll can request the next
                    // window.
                    isLoading = false
                    // The footer is removed before the new rows are added and is added again below
                    // only if rows remain.
                    trialBalanceDetailStockItemsAdapter.removeLoadingFooter()
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.getJSONObject("data")
                    val jsonArray = data.getJSONArray("stockSummary")

                    for (i in 0 until jsonArray.length()) {
                        var itemModel = TrialBalanceDetailStockModel()
                        val jsonObject: JSONObject = jsonArray.get(i) as JSONObject
                        // The same JSON row feeds either the closing or the opening fields, chosen
                        // by IsBalanceshit.
                        if (IsBalanceshit)
                        {
                            itemModel = TrialBalanceDetailStockModel("0", JsonHelper.getString(jsonObject, "stockItemName"), JsonHelper.getString(jsonObject, "closingBalance"),
                                JsonHelper.getString(jsonObject, "closingRate"), JsonHelper.getString(jsonObject, "closingValue"))
                        }
                        else
                        {
                            itemModel = TrialBalanceDetailStockModel("0", JsonHelper.getString(jsonObject, "stockItemName"), JsonHelper.getString(jsonObject, "openingBalance"),
                                JsonHelper.getString(jsonObject, "openingRate"), JsonHelper.getString(jsonObject, "openingValue"))
                        }
                        itemlist.add(itemModel)
                    }

                    //store the total record count from the first page
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = data.getInt("totalCounts")
                    }
                    // With totalCounts 45 and 20 rows per window, 20 and 40 rows are below 45, so
                    // the footer is added. After the third load 45 is not below 45, so isLastPage
                    // turns true and paging stops.
                    if (TOTAL_PAGES > itemlist.size) {
                        if (currentPage <= TOTAL_PAGES) trialBalanceDetailStockItemsAdapter.addLoadingFooter() else {
                            isLastPage = true
                            trialBalanceDetailStockItemsAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        trialBalanceDetailStockItemsAdapter.removeLoadingFooter()
                    }
                    trialBalanceDetailStockItemsAdapter.notifyDataSetChanged()
                    // An empty result replaces the list with the tvNoData message.
                    if (itemlist.size == 0)
                    {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                    else
                    {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }

                }

                override fun onFailure(errorMessage: String) {

                    // Shows the message and hides the list even when earlier windows are still in
                    // itemlist. isLoading is left as it was.
                    trialBalanceDetailStockItemsAdapter.notifyDataSetChanged()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE

                }
            }, isLoader)
    }
    // Search load: resets the window and paging flags like callTrialBalanceDetail but keeps the
    // current isLoader value, then fetches the first window for searchTerm.
    private fun getStockSummeryForSearch() {
        itemlist.clear()
        trialBalanceDetailStockItemsAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        var params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("startDate",startDate)
        params.addProperty("endDate",endDate)
        params.addProperty("startLimit",startLimit.toString())
        params.addProperty("endLimit",endLimit.toString())
        params.addProperty("searchTerm",searchTerm)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Reports/getStockSummary"), params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {

                    // The list is cleared again when the response arrives. Rows appended in the
                    // meantime by a scroll load or an earlier search response are dropped, and
                    // only this response's rows remain.
                    itemlist.clear()
                    trialBalanceDetailStockItemsAdapter.notifyDataSetChanged()

                    isLoading = false
                    trialBalanceDetailStockItemsAdapter.removeLoadingFooter()
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.getJSONObject("data")
                    val jsonArray = data.getJSONArray("stockSummary")

                    for (i in 0 until jsonArray.length()) {
                        var itemModel = TrialBalanceDetailStockModel()
                        val jsonObject: JSONObject = jsonArray.get(i) as JSONObject
                        if (IsBalanceshit)
                        {
                            itemModel = TrialBalanceDetailStockModel("0", JsonHelper.getString(jsonObject, "stockItemName"), JsonHelper.getString(jsonObject, "closingBalance"),
                                JsonHelper.getString(jsonObject, "closingRate"), JsonHelper.getString(jsonObject, "closingValue"))
                        }
                        else
                        {
                            itemModel = TrialBalanceDetailStockModel("0", JsonHelper.getString(jsonObject, "stockItemName"), JsonHelper.getString(jsonObject, "openingBalance"),
                                JsonHelper.getString(jsonObject, "openingRate"), JsonHelper.getString(jsonObject, "openingValue"))
                        }
                        itemlist.add(itemModel)
                    }

                    //store the total record count from the first page
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = data.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > itemlist.size) {
                        if (currentPage <= TOTAL_PAGES) trialBalanceDetailStockItemsAdapter.addLoadingFooter() else {
                            isLastPage = true
                            trialBalanceDetailStockItemsAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        trialBalanceDetailStockItemsAdapter.removeLoadingFooter()
                    }
                    trialBalanceDetailStockItemsAdapter.notifyDataSetChanged()
                    if (itemlist.size == 0)
                    {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                    else
                    {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }

                }

                override fun onFailure(errorMessage: String) {

                    trialBalanceDetailStockItemsAdapter.notifyDataSetChanged()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE

                }
            }, isLoader)
    }

    // Moves one calendar year forward, recomputes the financial-year range and reloads from offset
    // 0.
    private fun increaseYear()
    {
        currentCalendar.set(Calendar.YEAR,currentCalendar[Calendar.YEAR]+1)
        updateFinancialYear()
        callTrialBalanceDetail()
    }
    // Moves one calendar year back, with the same recompute and reload as increaseYear.
    private fun decreaseYear()
    {
        currentCalendar.set(Calendar.YEAR,currentCalendar[Calendar.YEAR]-1)
        updateFinancialYear()
        callTrialBalanceDetail()
    }
    // Derives the yyyy-MM-dd request dates and the header label from currentCalendar. It must run
    // after any calendar change and before the next fetch, because fetches read startDate and
    // endDate.
    private fun updateFinancialYear()
    {
        startDate = FinancialYearHelper.displayFinancialStartDate(currentCalendar,"yyyy-MM-dd")
        endDate = FinancialYearHelper.displayFinancialEndDate(currentCalendar,"yyyy-MM-dd")
        tvDate?.text = FinancialYearHelper.displayFinancialYear(currentCalendar)
    }
    override fun onItemClick(position: Int)
    {
        // Opens the item's detail screen, passing its stockItemName under the itemName extra.
        Utility.callActivity(this@TrialBalanceDetailStockItemsActivity, MasterItemDetailsActivity::class.java, "itemName", itemlist[position].stockItemName)
    }
    override fun onQueryTextSubmit(query: String?): Boolean
    {
        // Submitting starts no fetch; searching runs only from onQueryTextChange.
        return false
    }
    override fun onQueryTextChange(newText: String): Boolean
    {

        // Clearing the text reloads the unfiltered list. isLoader is set true only after the call,
        // so that reload uses the value left by the last search.
        if (newText.isEmpty())
        {
            searchTerm = ""
            getStockSummeryForSearch()
            isLoader = true
            return false
        }
        else
        {
            // Only three or more characters start a search. One or two characters keep the
            // previous searchTerm and list.
            if (newText.length > 2)
            {
                isLoader = false
                searchTerm = newText
                getStockSummeryForSearch()
            }
            return true
        }
    }
    override fun onBackPressed()
    {
        // An open search is closed first.
        if (searchingView.isSearchOpen)
        {
            searchingView.closeSearch()
        }
        else
        {
            // With no search open, default back handling runs and Utility.killActivity is then
            // called on this activity.
            super.onBackPressed()
            Utility.killActivity(this)
        }
    }
}
