/*
 * Shows a paged list of ledger balances for one voucher type, fetched from the trial-balance
 * voucher details endpoint for the app's current date range. onCreate reads the voucher type,
 * copies the calendar and dates from ApplicationLoader, and wires the RecyclerView to a
 * PaginationScrollListener. It then calls callSales, which resets paging state and fetches the
 * first page. Each response appends rows, updates the grand total and, by comparing totalCounts
 * with the loaded row count, either adds a loading footer or marks the last page. Tapping a row
 * opens BankDetailsVouchersActivity for that ledger.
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
import com.pelvara.livekeeping.adapters.CashDetailAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.FinancialYearHelper
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CashDetailModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_bank_details.*

import org.json.JSONObject

class BankDetailsActivity : AppCompatActivity(), OnItemClickListener {
    /**
     * The scroll listener reads this flag and isLoading to decide whether to load more; callSales
     * resets both to false.
     */
    var isLastPage = false
    var isLoading = false
    /**
     * Row offset sent to the server, growing by endLimit on each scroll load: 0, 15, 30 and so on.
     */
    var startLimit = 0
    private var cashDetailModels = ArrayList<CashDetailModel>()
    private lateinit var cashDetailAdapter: CashDetailAdapter
    /**
     * Passed as the last argument of callPostApi; loadMoreItems sets it to false.
     */
    var isLoader = true
    /**
     * Set from totalCounts only while currentPage equals PAGE_START, then compared with the number
     * of loaded rows.
     */
    var TOTAL_PAGES = 0
    var currentPage =
        PAGE_START
    val endLimit = 15
    private var vouchersType = ""

    private var currentCalendar = Calendar.getInstance()
    private var startDate = ""
    private var endDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_details)
        setSupportActionBar(toolbar)

        // The extra is required; the !! throws if the intent lacks it.
        vouchersType = intent.getStringExtra("vouchersType")!!

        // Sets this activity's own Calendar to the application's current time, which here only
        // feeds the financial year shown in the title.
        currentCalendar.time = ApplicationLoader.getInstance().getCurrentCalendar().time
        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate


        tvTitle.text = "$vouchersType (${FinancialYearHelper.displayFinancialYear(currentCalendar)})"


        // INVISIBLE hides the right toolbar action but keeps its space in the layout.
        llRight.visibility = View.INVISIBLE

        llLeft.setOnClickListener {
            onBackPressed()
        }

        cashDetailAdapter = CashDetailAdapter(this, cashDetailModels, this)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        val itemDecor = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecor.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(itemDecor)
        recyclerView.adapter = cashDetailAdapter

        recyclerView.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return this@BankDetailsActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@BankDetailsActivity.isLoading
            }


            override fun loadMoreItems() {
                // currentPage is set to 1 and then incremented, so after any scroll load it is 2,
                // which stops onSuccess from overwriting TOTAL_PAGES.
                currentPage = 1

                startLimit += endLimit

                // Stays true until onSuccess clears it, so the listener does not queue a second
                // request during the one-second delay.
                this@BankDetailsActivity.isLoading = true
                isLoader = false
                this@BankDetailsActivity.isLastPage = false

                currentPage += 1

                // fetch the next page after a short delay
                Handler().postDelayed(
                    { sendRequestFetchSales() },
                    1000
                )
            }


        })

        // A refresh restarts from offset 0; the spinner is cleared right away rather than when the
        // response arrives.
        swipeToRefresh.setOnRefreshListener {
            callSales()
            swipeToRefresh.isRefreshing = false
        }
        callSales()

        // Shows a zero total with the rupee sign; onSuccess replaces it with the formatted
        // grandTotal.
        tvTotalAmount.text = Utility.addRupeeSign(resources.getString(R.string.str_zero))
    }

    override fun onItemClick(position: Int) {
        // Passes "Payment" as the voucher type, the tapped row's name as the ledger, and this
        // screen's vouchersType as ledgerGroup; position indexes cashDetailModels directly.
        Utility.callActivity(
            this,
            BankDetailsVouchersActivity::class.java,
            "vouchersType",
            "Payment",
            "partyLedgerName",
            cashDetailModels[position].name,
            "ledgerGroup",vouchersType
        )

    }

    private fun callSales() {
        // Old rows are cleared and the adapter notified before the offsets reset, so stale rows
        // are not shown beside the new first page.
        cashDetailModels.clear()
        cashDetailAdapter.notifyDataSetChanged()

        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false

        sendRequestFetchSales()
    }

    internal fun sendRequestFetchSales() {
        val request = JsonObject()
        request.addProperty("userId", LoginHelper.getInstance().userData.userId)
        request.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // startLimit and endLimit go out as strings, and searchTerm is always empty.
        request.addProperty("searchTerm", "")
        request.addProperty("vouchersType", vouchersType)
        request.addProperty("startLimit", startLimit.toString())
        request.addProperty("endLimit", endLimit.toString())
        request.addProperty("startDate", startDate)
        request.addProperty("endDate", endDate)

        ApiCallingHelper().callPostApi(this,
            WebLinks.getUrl("Dashboard/getTrialBalanceVoucherDetails"),
            request,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Clearing this lets the scroll listener ask for the next page.
                    isLoading = false

                    val objData = JSONObject(response).getJSONObject("data")
                    val objCashDetailModels = objData.getJSONArray("trialBalance")

                    // The footer is removed before appending, so it cannot end up between old and
                    // new rows.
                    cashDetailAdapter.removeLoadingFooter()

                    for (i in 0 until objCashDetailModels.length()) {
                        val obj = objCashDetailModels.get(i) as JSONObject
                        val cashDetailModel = CashDetailModel(
                            JsonHelper.getString(obj, "name"),
                            JsonHelper.getString(obj, "balance"),
                            JsonHelper.getString(obj, "ledgerGroup")
                        )
                        cashDetailModels.add(cashDetailModel)
                    }

                    tvTotalAmount.text =
                        Utility.getAbsoluteAmountInFormatDebitCreditForCash(objData.getString("grandTotal"))

                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = objData.getInt("totalCounts")
                    }

                    // Example: totalCounts 40 sets TOTAL_PAGES to 40; after 15 rows, 40 > 15 and
                    // currentPage 1 <= 40, so a footer is added; once 40 rows are loaded, 40 > 40
                    // fails and the last page is marked.
                    if (TOTAL_PAGES > cashDetailModels.size) {
                        if (currentPage <= TOTAL_PAGES) cashDetailAdapter.addLoadingFooter()
                        else {
                            isLastPage = true
                            cashDetailAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        cashDetailAdapter.removeLoadingFooter()
                    }

                    cashDetailAdapter.notifyDataSetChanged()

                    // An empty result hides the list and shows the no-data text.
                    if (cashDetailModels.isEmpty()) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // A failed request stops further paging and shows the no-data view, even if
                    // earlier pages had loaded rows.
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
        // The toolbar's left button also ends up here through onBackPressed.
        Utility.killActivity(this)
    }

    companion object {
        /**
         * First page number; callSales resets currentPage to it.
         */
        private const val PAGE_START =
            1
    }
}
