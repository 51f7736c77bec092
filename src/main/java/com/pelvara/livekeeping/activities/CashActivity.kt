/*
 * Shows a paged list of cash ledger balances from the trial-balance endpoint for the app's current
 * date range, and opens a detail screen for a tapped row. callSales resets the paging state and
 * then calls sendRequestFetchSales. Each response appends rows, sets the grand total and decides
 * between adding a loading footer and marking the last page. Scrolling moves startLimit forward
 * and requests the next slice after a one-second delay. Every request and delayed load remembers
 * the requestGeneration it started under and is ignored if a refresh has happened since.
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
import org.json.JSONObject
import java.util.Calendar

class CashActivity : AppCompatActivity(), OnItemClickListener {

    private lateinit var salesItemAdapter: SalesItemAdapter
    private var salesModels: ArrayList<SalesModel> = ArrayList<SalesModel>()

    /**
     * Set from the server's totalCounts on the first page only, then compared with the number of
     * rows loaded so far, not with currentPage alone.
     */
    internal var TOTAL_PAGES = 0
    internal var isLastPage = false
    internal var isLoading = false
    /**
     * Passed as the last argument to callPostApi; it starts true and loadMoreItems sets it to
     * false.
     */
    internal var isLoader = true
    /**
     * Row offset sent to the server; it goes 0, 20, 40 as each load-more adds endLimit.
     */
    internal var startLimit = 0
    internal var currentPage = 1
    internal val endLimit = 20
    /**
     * Raised by callSales so that responses and delayed loads from before a refresh can recognise
     * themselves as stale.
     */
    private var requestGeneration = 0

    private var currentCalendar: Calendar = Calendar.getInstance()
    private var startDate = ""
    private var endDate = ""

    companion object {
        private var groupByAmount = "Gross"
        private val PAGE_START = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // setTime copies the moment into this activity's own Calendar instance, so the shared
        // calendar object itself is not held here.
        currentCalendar.setTime(ApplicationLoader.getInstance().getCurrentCalendar().getTime())
        startDate = ApplicationLoader.getInstance().getStartDate()
        endDate = ApplicationLoader.getInstance().getEndDate()
        updateFinancialYear(FinancialYearHelper.displayFinancialYear(currentCalendar))

        val llRight = findViewById<LinearLayout>(R.id.llRight)
        // The right-hand toolbar slot is hidden and never shown on this screen.
        llRight.visibility = View.INVISIBLE

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@CashActivity.onBackPressed()
            }
        })

        salesItemAdapter = SalesItemAdapter(this, salesModels, this)
        val linearLayoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        val itemDecor = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecor.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecor)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = salesItemAdapter

        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun loadMoreItems() {
                // currentPage is reset and then incremented, so every load-more request runs with
                // currentPage 2 and never overwrites TOTAL_PAGES.
                currentPage = PAGE_START
                startLimit += endLimit

                this@CashActivity.isLoading = true
                isLoader = false
                this@CashActivity.isLastPage = false
                currentPage++
                val generation = requestGeneration
                // The generation captured just before this call means a pull-to-refresh during the
                // one-second wait cancels this load.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        if (generation == requestGeneration) {
                            sendRequestFetchSales()
                        }
                    }

                }, 1000L)
            }

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return this@CashActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@CashActivity.isLoading
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                callSales()
                // The spinner is cleared at once; the list shows the new data whenever the request
                // returns.
                findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
            }
        })

        callSales()

        // Starts as zero; a successful response replaces it with grandTotal.
        findViewById<TextView>(R.id.tvTotalAmount).setText(Utility.addRupeeSign(resources.getString(R.string.str_zero)))

    }
    private fun updateFinancialYear(date: String) {
        findViewById<AutoResizeTextView>(R.id.tvTitle).text =
            resources.getString(R.string.str_cash) + " (" + date + ")"
    }

    /**
     * position indexes salesModels directly; the row's name goes to CashDetailsActivity under the
     * "vouchersType" key.
     */
    override fun onItemClick(position: Int) {
        Utility.callActivity(
            this,
            CashDetailsActivity::class.java, "vouchersType", salesModels.get(position).name
        )
    }
    /**
     * Clears the visible list first, then restarts paging from offset 0 with a new generation.
     */
    private fun callSales() {
        salesModels.clear()
        salesItemAdapter.notifyDataSetChanged()

        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        // Any response or delayed load still pending from before this point will now fail its
        // generation check and do nothing.
        requestGeneration++
        isLastPage = false

        sendRequestFetchSales()
    }

    internal fun sendRequestFetchSales() {

        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("searchTerm", "Cash")
        // Both paging limits are sent as strings, not numbers.
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        val generation = requestGeneration
        val apiCallingHelper = ApiCallingHelper()

        apiCallingHelper.callPostApi(this, WebLinks.getUrl("Dashboard/getTrialBalanceDetails"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Drops a response that belongs to a request made before the latest refresh.
                    if (generation != requestGeneration) return

                    isLoading = false
                    // Expects a "data" object holding trialBalance, grandTotal and totalCounts.
                    val responseJson = JSONObject(response).getJSONObject("data")
                    val trialBalance = responseJson.getJSONArray("trialBalance")
                    // The old footer is removed before new rows are appended, so that any new
                    // footer ends up below them.
                    salesItemAdapter.removeLoadingFooter()
                    for (i in 0 until trialBalance.length()) {
                        val jsonObject = trialBalance[i] as JSONObject
                        val name = jsonObject.getString("name")
                        val balance = jsonObject.getString("balance")
                        // Each balance is shown through the debit/credit formatter rather than as
                        // the raw string.
                        var amount = Utility.getAbsoluteAmountInFormatDebitCredit(balance)
                        val sales =
                            SalesModel("0", "", name, amount, "", "")
                        salesModels.add(sales)
                    }
                    findViewById<TextView>(R.id.tvTotalAmount).setText(Utility.getAbsoluteAmountInFormatDebitCredit(responseJson.getString("grandTotal")))


                    // Only requests started by callSales run with currentPage equal to PAGE_START,
                    // so the total count is read once per refresh.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = responseJson.getInt("totalCounts")
                    }

                    // Example: with totalCounts 45, 20 loaded rows keep a footer, and so do 40; at
                    // 45 rows the count is no longer greater, so isLastPage is set and scrolling
                    // stops.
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
                    // Swaps the list for the no-data message when the result is empty.
                    if (salesModels.size==0){
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    }else{
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

                // On failure paging stops; rows that are already loaded stay visible, and the
                // empty message appears only when nothing has loaded.
                override fun onFailure(errorMessage: String) {
                    if (generation != requestGeneration) return
                    isLastPage = true
                    salesItemAdapter.removeLoadingFooter()
                    if (salesModels.size == 0) {
                        val tvNoData = findViewById<TextView>(R.id.tvNoData)
                        tvNoData.visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    }
                }
            }, isLoader)

    }

    /**
     * Back, including the toolbar's left button, closes the screen through Utility.killActivity
     * instead of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
