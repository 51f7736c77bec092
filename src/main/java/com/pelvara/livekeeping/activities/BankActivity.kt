/*
 * Shows a paged list of trial-balance rows matched by the search term bank for the selected
 * financial year, and opens a detail screen for a tapped row. onCreate copies the shared calendar
 * and date range, wires up the list, the scroll pager and swipe-to-refresh, then calls callSales.
 * callSales resets the paging state and sends the first request. Each request posts a 20-row
 * window starting at startLimit. onSuccess appends the parsed rows, updates the grand total and
 * uses totalCounts to decide whether more rows remain, while the scroll listener reads isLoading
 * and isLastPage to decide when to call loadMoreItems.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SalesItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SalesModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject
import java.util.Calendar
import org.json.JSONObject

class BankActivity : AppCompatActivity(), OnItemClickListener {
    /**
     * Set from the first response's totalCounts and compared against the number of loaded rows, so
     * it acts as a total row count, though the scroll listener also reports it as the page count.
     */
    var TOTAL_PAGES = 0
    var isLastPage = false
    var isLoading = false
    private lateinit var salesItemAdapter: SalesItemAdapter
    /**
     * Offset of the next window sent to the server; grows by endLimit on each scroll load and goes
     * back to 0 in callSales.
     */
    var startLimit = 0
    private var salesModels = ArrayList<SalesModel>()
    /**
     * Passed as the last argument to callPostApi; it starts true, the first scroll load sets it
     * false, and callSales does not set it back.
     */
    var isLoader = true
    var currentPage: Int = PAGE_START
    /**
     * Window size: each request asks for up to 20 rows.
     */
    private val endLimit = 20

    private var currentCalendar = Calendar.getInstance()
    private var startDate = ""
    private var endDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        // The shared calendar's time is copied into this activity's own Calendar, and the date
        // strings are read only here, so every request from this screen uses the same range.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))
        (findViewById<View>(R.id.llRight) as LinearLayout).visibility = View.INVISIBLE
        (findViewById<View>(R.id.llLeft) as LinearLayout).setOnClickListener { onBackPressed() }
        // The activity changes salesModels in place and then calls notifyDataSetChanged on this
        // adapter.
        salesItemAdapter = SalesItemAdapter(this, salesModels, this)
        val mLayoutManager = LinearLayoutManager(this)
        (findViewById<View>(R.id.recyclerView) as RecyclerView).layoutManager = mLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        (findViewById<View>(R.id.recyclerView) as RecyclerView).addItemDecoration(
            dividerItemDecoration
        )
        (findViewById<View>(R.id.recyclerView) as RecyclerView).adapter = salesItemAdapter
        (findViewById<View>(R.id.recyclerView) as RecyclerView).addOnScrollListener(object :
            PaginationScrollListener(mLayoutManager) {

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            // Sets currentPage to PAGE_START and then adds one, so every scroll load runs with
            // currentPage 2 and never re-reads totalCounts. isLoading stays true until onSuccess
            // clears it, which stops the listener from firing again during the one-second delay.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                // Example: startLimit goes from 0 to 20 and then to 40, asking for rows 20 to 39
                // and then 40 to 59.
                startLimit += endLimit
                this@BankActivity.isLoading = true
                isLoader = false
                this@BankActivity.isLastPage = false
                currentPage += 1
                val handler = Handler()
                handler.postDelayed({ sendRequestFetchSales() }, 1000)

            }

            override fun isLastPage(): Boolean = this@BankActivity.isLastPage
            override fun isLoading(): Boolean = this@BankActivity.isLoading
        })
        (findViewById<View>(R.id.swipeToRefresh) as SwipeRefreshLayout).setOnRefreshListener {
            // callSales starts a fresh load, and the refresh spinner is hidden at once rather than
            // when the response arrives.
            callSales()
            (findViewById<View>(R.id.swipeToRefresh) as SwipeRefreshLayout).isRefreshing = false
        }
        callSales()
        (findViewById<View>(R.id.tvTotalAmount) as TextView).text = Utility.addRupeeSign(
            resources.getString(R.string.str_zero)
        )
    }

    private fun updateFinancialYear(financialYear: String) {
        (findViewById<View>(R.id.tvTitle) as AutoResizeTextView).text =
            resources.getString(R.string.str_bank) + " (" + financialYear + ")"
    }

    /**
     * Opens BankDetailsActivity with the tapped row's name under the key vouchersType.
     */
    override fun onItemClick(position: Int) {
        Utility.callActivity(this, BankDetailsActivity::class.java, "vouchersType", salesModels[position].name);
    }

    /**
     * Empties the list and resets the offset, the page and the flags before requesting, so a
     * refresh starts from the first window instead of appending.
     */
    private fun callSales() {
        salesModels.clear()
        salesItemAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        sendRequestFetchSales()
    }

    /**
     * Builds the request body from the logged-in user, the fixed search term, the current window
     * and the date range; the two limits are sent as strings.
     */
    private fun sendRequestFetchSales() {
        val jsonObj = JsonObject()
        jsonObj.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObj.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObj.addProperty("searchTerm", "bank")
        jsonObj.addProperty("startLimit", startLimit.toString() + "")
        jsonObj.addProperty("endLimit", endLimit.toString() + "")
        jsonObj.addProperty("startDate", startDate)
        jsonObj.addProperty("endDate", endDate)
        ApiCallingHelper().callPostApi(
            this, WebLinks.getUrl("Dashboard/getTrialBalanceDetails"), jsonObj,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    isLoading = false
                    val jsonObject = JSONObject(response)
                    val jsonObject1 = jsonObject.getJSONObject("data")
                    val jsonArray = jsonObject1.getJSONArray("trialBalance")
                    // Removes the footer before appending so that it does not sit between the old
                    // and new rows; the checks below may add it back.
                    salesItemAdapter.removeLoadingFooter()
                    val arrayList: ArrayList<SalesModel> = ArrayList()
                    val size = jsonArray.length()
                    for (i in 0 until size) {
                        val jsonData: JSONObject = jsonArray[i] as JSONObject
                        val name = jsonData.getString("name")
                        val balance = jsonData.getString("balance")
                        // Only name and balance come from the response; Utility formats the
                        // balance with debit or credit marking.
                        val salesModel = SalesModel(
                            (0).toString(),
                            "",
                            name,
                            Utility.getAbsoluteAmountInFormatDebitCredit(balance),
                            "",
                            ""
                        )
                        arrayList.add(salesModel)
                    }
                    salesModels.addAll(arrayList)
                    (findViewById<View>(R.id.tvTotalAmount) as TextView).text =
                        Utility.getAbsoluteAmountInFormatDebitCredit(jsonObject1.getString("grandTotal"))
                    // totalCounts is read only while currentPage is PAGE_START; scroll loads reuse
                    // the stored value.
                    if (currentPage == PAGE_START)
                        TOTAL_PAGES = jsonObject1.getInt("totalCounts")
                    // Example: with totalCounts 45, the footer is added after 20 and after 40
                    // rows, and the third load brings 5 rows, reaches 45 and marks the last page.
                    // With totalCounts 0 and no rows, 0 <= 0 marks the last page at once.
                    if (TOTAL_PAGES <= salesModels.size) {
                        isLastPage = true
                        salesItemAdapter.removeLoadingFooter()
                    } else if (currentPage <= TOTAL_PAGES) salesItemAdapter.addLoadingFooter()
                    else {
                        isLastPage = true
                        salesItemAdapter.removeLoadingFooter()
                    }
                    salesItemAdapter.notifyDataSetChanged()
                    // An empty list shows the no-data text in place of the list.
                    if (salesModels.size == 0) {
                        (findViewById<View>(R.id.tvNoData) as TextView).visibility = View.VISIBLE
                        (findViewById<View>(R.id.recyclerView) as RecyclerView).visibility =
                            View.GONE
                    } else {
                        (findViewById<View>(R.id.tvNoData) as TextView).visibility = View.GONE
                        (findViewById<View>(R.id.recyclerView) as RecyclerView).visibility =
                            View.VISIBLE
                    }
                }

                // Any failure stops further paging and shows the no-data text, hiding any rows
                // already loaded.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    salesItemAdapter.removeLoadingFooter()

                    (findViewById<View>(R.id.tvNoData) as TextView).visibility = View.VISIBLE
                    (findViewById<View>(R.id.recyclerView) as RecyclerView).visibility = View.GONE
                }
            }, isLoader
        )
    }

    /**
     * The toolbar's left button and the system back button both go through Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    companion object {
        private const val PAGE_START = 1
        private var groupByAmount = "Gross"
    }
}
