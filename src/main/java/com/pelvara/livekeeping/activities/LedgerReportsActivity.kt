/*
 * Shows a paged list of ledger report rows fetched from the server for the start and end dates
 * held by ApplicationLoader, filtered by ledger group and an optional search term. onCreate wires
 * the views and calls callLedgerReports, which resets paging state and requests the first page;
 * scrolling appends 30-row pages through sendRequestLedgerReports after a one-second delay, and
 * typed search text goes through callLedgerReportsForSearch. A shared requestGeneration counter,
 * bumped by every fresh load, lets replies and delayed requests from a superseded load drop out.
 * Tapping a row opens LedgerReportsVouchersActivity for that ledger.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.LedgerReportsAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.LedgerReportsModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_ledger_reports.*

import org.json.JSONObject

/**
 * Serves as its own row click listener for the adapter and its own query listener for the search
 * view.
 */
class LedgerReportsActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {
    /**
     * Passed to the adapter at construction and never reassigned; it is only cleared and appended
     * to in place, each time followed by notifyDataSetChanged.
     */
    private val ledgerReportsModels: ArrayList<LedgerReportsModel> = ArrayList()
    private lateinit var ledgerReportsAdapter: LedgerReportsAdapter
    private var currentCalendar: Calendar = Calendar.getInstance()
    private var startDate = ""
    private var endDate = ""
    /**
     * Row offset sent as startLimit; it starts at 0 and grows by endLimit per scroll page, so
     * pages ask for offsets 0, 30, 60 and so on.
     */
    private var startLimit = 0
    private val endLimit = 30
    /**
     * Sent as ledgerGroup, and matches the first entry that callLedgers puts into groupBys.
     */
    private var groupBy = "All Groups"
    private var searchTerm = ""
    // Filled lazily from the server the first time the group picker is opened
    private var groupBys: Array<String> = arrayOf()
    /**
     * Passed through as the final callPostApi argument; scroll pages and searches with text set it
     * false, and clearing the search sets it back to true.
     */
    private var isLoader = true

    /**
     * Reset to PAGE_START on each fresh load; loadMoreItems sets it to PAGE_START and adds one, so
     * every appended page runs with 2.
     */
    var currentPage = PAGE_START
    private var isLastPage = false
    /**
     * Holds the server's totalCounts from the first page and is compared with the number of loaded
     * rows, so it counts rows rather than pages.
     */
    private var TOTAL_PAGES = 0
    /**
     * True from the moment a scroll page is scheduled until its reply arrives; the scroll listener
     * reads it through isLoading().
     */
    private var isLoading = false
    // Bumped on every fresh load; replies and delayed requests from an older load are ignored
    private var requestGeneration = 0

    companion object {
        private const val PAGE_START = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ledger_reports)

        tvTitle?.let { title ->
            title.text = resources.getString(R.string.str_ledger_report)
        }

        llLeft.setOnClickListener { onBackPressed() }

        ivRight.setImageResource(R.drawable.ic_action_search)
        llRight.setOnClickListener {
            searchingView.showSearch(true)
        }

        searchingView.background = resources.getDrawable(R.drawable.rectangle_theme_background)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)

        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time

        // Copied once here, so dates changed in ApplicationLoader later are not seen until this
        // screen is created again.
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        tvGroupByValue.text = groupBy
        rlSearchByLedger.setOnClickListener {
            chooseGroupBy()
        }

        // Must be created before callLedgerReports runs below, which calls notifyDataSetChanged on
        // this lateinit field.
        ledgerReportsAdapter = LedgerReportsAdapter(this, ledgerReportsModels, this)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager

        val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)

        recyclerView.adapter = ledgerReportsAdapter

        // The listener queries isLastPage, isLoading and getTotalPageCount through these
        // overrides; loadMoreItems advances the offset and schedules the next page.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(mLayoutManager) {
            override fun loadMoreItems() {
                currentPage = PAGE_START
                // The offset moves forward before the request is sent; the failure path of
                // sendRequestLedgerReports moves it back by endLimit when rows are already loaded.
                startLimit += endLimit
                this@LedgerReportsActivity.isLoading = true

                isLoader = false
                this@LedgerReportsActivity.isLastPage = false
                currentPage += 1

                // If a refresh, group change or search starts within the one-second delay, the
                // generation no longer matches and the old offset is not requested into the new
                // list.
                val generation = requestGeneration
                // The no-argument Handler binds to the current thread's looper, here the main
                // thread that runs the scroll callback.
                Handler().postDelayed({
                    if (generation == requestGeneration) {
                        sendRequestLedgerReports()
                    }
                }, 1000)

            }

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return this@LedgerReportsActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@LedgerReportsActivity.isLoading
            }
        })

        // The spinner is cleared right after the request is started, not when its reply arrives.
        swipeToRefresh.setOnRefreshListener {
            callLedgerReports()
            swipeToRefresh.isRefreshing = false
        }

        callLedgerReports()
    }

    /**
     * On the first tap the groups are fetched and callLedgers calls this method again from its
     * success path to show the dialog; if that fetch fails nothing is shown and the next tap tries
     * again.
     */
    private fun chooseGroupBy() {
        if (groupBys.isEmpty()) {
            callLedgers()
        } else {
            val builder = AlertDialog.Builder(this)
            // Picking a group reloads from offset 0, keeping the current searchTerm.
            builder.setItems(groupBys) { _, i ->
                groupBy = groupBys[i]
                tvGroupByValue.text = groupBys[i]
                callLedgerReports()
            }

            val layoutInflaterAndroid = this.layoutInflater
            val mView = layoutInflaterAndroid.inflate(R.layout.dialog_title, null)
            val title = mView.findViewById<TextView>(R.id.tvTitle)
            title.setText(R.string.str_group_by)
            builder.setCustomTitle(mView)
            builder.create().show()
        }
    }

    /**
     * Asks for up to 100 groups at offset 0 with no search term; groups past that are not fetched.
     */
    private fun callLedgers() {
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("startLimit" , 0)
        params.addProperty("endLimit" , 100)
        params.addProperty("searchTerm" , "")

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Ledgers/ledgerGroups"), params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val jObj = JSONObject(response)
                val jsonArray = jObj.getJSONObject("data").getJSONArray("ledgerGroups")
                // One slot larger than the reply so index 0 can hold "All Groups"; three groups
                // from the server give four entries, and an empty reply still leaves one entry, so
                // the dialog opens with just "All Groups".
                groupBys = Array(jsonArray.length() +1) {""}
                groupBys[0] = "All Groups"
                for (i in 0 until jsonArray.length()) {
                    val jObject = jsonArray.get(i) as JSONObject
                    groupBys[i + 1] = JsonHelper.getString(jObject, "ledgerName")
                }
                chooseGroupBy()
            }

            override fun onFailure(errorMessage: String) {
                LogHelper.e(errorMessage)
            }
        })
    }


    /**
     * Clears the list and paging flags and bumps the generation, so pending replies and delayed
     * scroll requests from before are discarded; groupBy and searchTerm are kept.
     */
    private fun callLedgerReports() {
        ledgerReportsModels.clear()
        ledgerReportsAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        this.isLoading = false
        isLastPage = false
        requestGeneration++
        sendRequestLedgerReports()
    }

    override fun onItemClick(position: Int) {
        val intent = Intent(this, LedgerReportsVouchersActivity::class.java)
        intent.putExtra("ledgerName", ledgerReportsModels[position].name)
        intent.putExtra("openingBalance" , ledgerReportsModels[position].openingBalance)
        intent.putExtra("closingBalance" , ledgerReportsModels[position].closingBalance)
        Utility.callActivity(this, intent)
    }

    /**
     * Reads startLimit, groupBy and searchTerm at the moment it runs, so the delayed call from
     * loadMoreItems sends whatever values hold after the delay.
     */
    fun sendRequestLedgerReports() {
        val generation = requestGeneration
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        params.addProperty("startLimit", startLimit.toString())
        params.addProperty("endLimit", endLimit.toString())
        params.addProperty("ledgerGroup", groupBy)
        params.addProperty("searchTerm", searchTerm)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Reports/getLedgerReports"), params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // A reply from a load that has since been replaced is ignored.
                if (generation != requestGeneration) return
                this@LedgerReportsActivity.isLoading = false
                val jObj = JSONObject(response)
                val jsonObject = jObj.getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("ledgers")
                // The footer is removed before rows are appended, then added back below only if
                // more rows remain.
                ledgerReportsAdapter.removeLoadingFooter()
                for (i in 0 until jsonArray.length()) {
                    val jObject = jsonArray.get(i) as JSONObject
                    val model = LedgerReportsModel(JsonHelper.getString(jObject, "ledgerId"),
                            JsonHelper.getString(jObject, "ledgerName"),
                            JsonHelper.getString(jObject, "openingBalance"),
                            JsonHelper.getString(jObject, "closingBalance"))
                    ledgerReportsModels.add(model)
                }
                // Only the first page sets the total; appended pages keep the value from page one.
                if (currentPage == PAGE_START) {
                    TOTAL_PAGES = jsonObject.getInt("totalCounts")
                }
                // With totalCounts 75, the first reply leaves 30 rows and 75 > 30 adds the footer,
                // the second leaves 60 and adds it again, and the third leaves 75, which sets
                // isLastPage.
                if (TOTAL_PAGES > ledgerReportsModels.size) {
                    if (currentPage <= TOTAL_PAGES) {
                        ledgerReportsAdapter.addLoadingFooter()
                    } else {
                        isLastPage = true
                        ledgerReportsAdapter.removeLoadingFooter()
                    }
                } else {
                    isLastPage = true
                    ledgerReportsAdapter.removeLoadingFooter()
                }
                ledgerReportsAdapter.notifyDataSetChanged()

                // Switches between the empty message and the list by the row count after this
                // reply.
                if (ledgerReportsModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }

            override fun onFailure(errorMessage: String) {
                // A failed first page ends paging and shows the empty state. A failed later page
                // keeps the loaded rows visible and steps the offset back so scrolling retries it.
                if (generation != requestGeneration) return
                this@LedgerReportsActivity.isLoading = false
                ledgerReportsAdapter.removeLoadingFooter()
                if (ledgerReportsModels.isEmpty()) {
                    isLastPage = true
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    startLimit -= endLimit
                }
            }
        }, isLoader)
    }

    /**
     * Repeats the first-page request inline instead of calling sendRequestLedgerReports; later
     * scroll pages still go through sendRequestLedgerReports with the same searchTerm.
     */
    private fun callLedgerReportsForSearch() {
        ledgerReportsModels.clear()
        ledgerReportsAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        requestGeneration++
        val generation = requestGeneration
        val params = JsonObject()
        params.addProperty("userId", LoginHelper.getInstance().userData.userId)
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        params.addProperty("startLimit", startLimit.toString())
        params.addProperty("endLimit", endLimit.toString())
        params.addProperty("ledgerGroup", groupBy)
        params.addProperty("searchTerm", searchTerm)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Reports/getLedgerReports"), params, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (generation != requestGeneration) return
                // Clears again on arrival so this reply replaces whatever the list holds instead
                // of appending to it.
                ledgerReportsModels.clear()
                ledgerReportsAdapter.notifyDataSetChanged()
                this@LedgerReportsActivity.isLoading = false
                val jObj = JSONObject(response)
                val jsonObject = jObj.getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("ledgers")
                ledgerReportsAdapter.removeLoadingFooter()
                for (i in 0 until jsonArray.length()) {
                    val jObject = jsonArray.get(i) as JSONObject
                    val model = LedgerReportsModel(JsonHelper.getString(jObject, "ledgerId"),
                            JsonHelper.getString(jObject, "ledgerName"),
                            JsonHelper.getString(jObject, "openingBalance"),
                            JsonHelper.getString(jObject, "closingBalance"))
                    ledgerReportsModels.add(model)
                }
                if (currentPage == PAGE_START) {
                    TOTAL_PAGES = jsonObject.getInt("totalCounts")
                }
                if (TOTAL_PAGES > ledgerReportsModels.size) {
                    if (currentPage <= TOTAL_PAGES) {
                        ledgerReportsAdapter.addLoadingFooter()
                    } else {
                        isLastPage = true
                        ledgerReportsAdapter.removeLoadingFooter()
                    }
                } else {
                    isLastPage = true
                    ledgerReportsAdapter.removeLoadingFooter()
                }
                ledgerReportsAdapter.notifyDataSetChanged()

                if (ledgerReportsModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }

            // Unlike the scroll path, a failure here always ends paging and shows the empty state,
            // since the list was cleared before sending; isLoading was already set false before
            // the request.
            override fun onFailure(errorMessage: String) {
                if (generation != requestGeneration) return
                isLastPage = true
                ledgerReportsAdapter.removeLoadingFooter()
                tvNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }, isLoader)
    }

    /**
     * Empty text reloads all rows and returns false; one or two characters send nothing, so "ab"
     * does nothing while "abc" searches.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            searchTerm = ""
            callLedgerReportsForSearch()
            // Set after the request is sent, so the request that clears the search still uses the
            // previous value, false if a search ran before.
            isLoader = true
            return false
        } else if (newText.isNotEmpty() && newText.length > 2) {
            isLoader = false
            searchTerm = newText
            callLedgerReportsForSearch()
        }
        return true
    }

    /**
     * An open search is closed first, so back leaves the screen only when search is not showing.
     */
    override fun onBackPressed() {
        if (searchingView.isSearchOpen()) {
            searchingView.closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Submitting is consumed with no action, because searches run from text changes alone.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return true
    }
}
