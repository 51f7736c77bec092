/*
 * Shows a paged list of trial-balance voucher rows for the voucher type passed in the intent,
 * limited to the period held by ApplicationLoader, with a grand total and an empty-state message.
 * onCreate builds the list, scroll pagination and pull-to-refresh, then calls callSales, which
 * resets paging and sends the first page request. The success callback appends rows, updates the
 * total and decides between showing a loading footer and marking the last page. Paging state is
 * held in activity fields that both the scroll listener and the callbacks change, and tapping a
 * row opens CashDetailsVouchersActivity.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CashDetailAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CashDetailModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_cash_details.*
import org.json.JSONException
import org.json.JSONObject

class CashDetailsActivity : AppCompatActivity(), OnItemClickListener {

    private lateinit var cashDetailAdapter: CashDetailAdapter
    private var cashDetailModels: ArrayList<CashDetailModel> = ArrayList()

    private var vouchersType = ""

    //Other variables
    private var currentCalendar = Calendar.getInstance()
    private var startDate = ""
    private var endDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_details)

        setSupportActionBar(toolbar)

        // Throws if the intent has no "vouchersType" extra, so any caller must supply it.
        vouchersType = intent.getStringExtra("vouchersType")!!

        // Copies only the time into this activity's own Calendar, so later changes to the loader's
        // calendar do not alter this screen's title.
        currentCalendar.time = ApplicationLoader.getInstance().currentCalendar.time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        //Set title
        tvTitle.text =
            "$vouchersType (${FinancialYearHelper.displayFinancialYear(currentCalendar)})"

        llRight.visibility = View.INVISIBLE
        llLeft.setOnClickListener { onBackPressed() }

        cashDetailAdapter = CashDetailAdapter(this, cashDetailModels, this)

        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = cashDetailAdapter

        /*Load the next page when the list is scrolled to its end*/
        recyclerView.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            // Always leaves currentPage at PAGE_START + 1, so every later page counts as page 2.
            // startLimit moves forward by the page size: 0, then 15, then 30.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage += 1

                // Waits one second before sending the request for the next page.
                Handler().postDelayed({ sendRequestFetchSales() }, 1000)
            }

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }
        })

        swipeToRefresh.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            callSales()
            // Hides the refresh spinner as soon as the request is sent, not when its reply
            // arrives.
            swipeToRefresh.isRefreshing = false
        })

        callSales()

        tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    /**
     * Always opens the vouchers screen with type "Contra", passing the row's name and its qty
     * value under the "ledgerGroup" key.
     */
    override fun onItemClick(position: Int) {
        //Redirect to data with type
        Utility.callActivity(
            this,
            CashDetailsVouchersActivity::class.java,
            "vouchersType", "Contra",
            "name", cashDetailModels[position].name,
            "ledgerGroup", cashDetailModels[position].qty
        )
    }

    /**
     * Clears the old rows and resets paging so the request asks from offset 0 as page PAGE_START,
     * which lets the reply set TOTAL_PAGES again.
     */
    private fun callSales() {
        //Clear old data
        cashDetailModels.clear()
        cashDetailAdapter.notifyDataSetChanged()

        //Reset variables
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        sendRequestFetchSales()
    }

    fun sendRequestFetchSales() {
        //Prepare data
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("vouchersType", vouchersType)
        // Sends the offset and page size as strings.
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Dashboard/getTrialBalanceVoucherDetails"),
            jsonObject,
            object : ApiCallingInterface {
                @Throws(JSONException::class)
                override fun onSuccess(response: String, message: String) {
                    isLoading = false

                    // Throws a JSONException, as declared above, if "data", "trialBalance",
                    // "grandTotal" or "totalCounts" is missing.
                    val jsonResponse = JSONObject(response).getJSONObject("data")
                    val tempArray = jsonResponse.getJSONArray("trialBalance")
                    // Removes any footer before adding rows, so the footer does not end up among
                    // the rows.
                    cashDetailAdapter.removeLoadingFooter()

                    for (i in 0 until tempArray.length()) {
                        val jsonData = tempArray[i] as JSONObject
                        val name = jsonData.getString("name")
                        val balance = jsonData.getString("balance")
                        val ledgerGroup = jsonData.getString("ledgerGroup")

                        val cashDetailModel = CashDetailModel(name, balance, ledgerGroup)

                        cashDetailModels.add(cashDetailModel)
                    }

                    // The grand total comes from each reply and replaces the label every time.
                    tvTotalAmount.text =
                        Utility.getAbsoluteAmountInFormatDebitCreditForCash(
                            jsonResponse.getString(
                                "grandTotal"
                            )
                        )

                    // The total row count is read only from the first page's reply, so later pages
                    // keep the first value.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jsonResponse.getInt("totalCounts")
                    }

                    // Example: with totalCounts 40, the first page gives 15 rows, and since 40 >
                    // 15 a footer is added. After the third page there are 40 rows, so the list is
                    // marked as the last page.
                    if (TOTAL_PAGES > cashDetailModels.size) {

                        if (currentPage <= TOTAL_PAGES) {
                            cashDetailAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            cashDetailAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        cashDetailAdapter.removeLoadingFooter()
                    }

                    cashDetailAdapter.notifyDataSetChanged()

                    // Switches to the no-data view when no rows have been loaded.
                    if (cashDetailModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // Stops pagination and hides the list, even if earlier pages have already
                    // loaded.
                    isLastPage = true
                    cashDetailAdapter.removeLoadingFooter()

                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            },
            isLoader
        )
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    //Others
    var TOTAL_PAGES = 0
    /**
     * Set when all rows are loaded or a request fails. callSales and loadMoreItems clear it.
     */
    var isLastPage = false
    var isLoading = false
    /**
     * Row offset for the next request, which grows by endLimit with each scroll load.
     */
    var startLimit = 0
    /**
     * Passed as the last argument to callPostApi. It starts true and is set to false by the first
     * scroll-triggered load.
     */
    var isLoader = true

    companion object {
        private const val PAGE_START = 1
    }

    var currentPage = PAGE_START
    /**
     * Page size sent as endLimit, and also the step by which startLimit advances.
     */
    val endLimit = 15
}
