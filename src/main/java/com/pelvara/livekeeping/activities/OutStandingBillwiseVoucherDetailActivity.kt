/*
 * Shows the vouchers that make up one outstanding bill as a paged list, and opens a detail screen
 * for a voucher when it is tapped. onCreate reads the party, date range, voucher number, bill type
 * and payable flag from the Intent, sets up the RecyclerView, a pagination scroll listener and
 * swipe-to-refresh, and then calls callDetails. callDetails resets paging and calls
 * sendRequestExpense. Each response appends rows to the shared list behind the adapter and uses
 * totalCounts to decide whether a loading footer stays for another page. requestGeneration goes up
 * on every reset, and any response or delayed page load captured under an older value returns
 * without touching state.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.OutstandingBillWiseVoucherDetailAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.OutstandingBillwiseDetailModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject

import org.json.JSONObject

class OutStandingBillwiseVoucherDetailActivity : AppCompatActivity(), OnItemClickListener {

    lateinit var outstandingBillwiseDetailAdpater: OutstandingBillWiseVoucherDetailAdapter
    var outstndingbbillwisedeatillist = ArrayList<OutstandingBillwiseDetailModel>()
    var isLastPage = false
    /**
     * Reported to PaginationScrollListener through isLoading(). It is set true when a page load is
     * scheduled and cleared as soon as any current response succeeds.
     */
    var isLoading = true
    /**
     * Passed as the last argument of callPostApi. It is true for the first load and for refreshes,
     * and false for pages loaded by scrolling.
     */
    var isLoader = true
    /**
     * callDetails increments this. Each request and each delayed page load captures the value, and
     * a mismatch on return means a refresh has happened since, so the stale result is dropped
     * instead of being appended to the cleared list.
     */
    private var requestGeneration = 0
    /**
     * Set from the response's totalCounts only while currentPage equals PAGE_START. onSuccess then
     * compares it with both the number of loaded rows and currentPage.
     */
    var TOTAL_PAGES = 0
    var currentPage = PAGE_START
    /**
     * Row offset sent with each request. callDetails resets it to 0, and each scroll-triggered
     * page adds endLimit, giving 0, 20, 40 and so on.
     */
    var startLimit = 0
    var endLimit = 20

    private var startDate = ""
    private var endDate = ""
    private var searchTerm = ""
    private var partyName = ""
    private var guid = ""
    private var voucherType = ""
    private var voucherNo = ""
    var billtype = ""
    var isPayable = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_out_standing_billwise_voucher_detail)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        // Because of the !! operators, onCreate throws if the launching Intent lacks any of these
        // string extras. Only isPayable has a default, false.
        partyName = intent.getStringExtra("partyLedgerName")!!
        startDate = intent.getStringExtra("startDate")!!
        endDate = intent.getStringExtra("endDate")!!
        guid = intent.getStringExtra("guid")!!
        voucherNo = intent.getStringExtra("voucherNumber")!!
        isPayable = intent.getBooleanExtra("isPayable", false)
        billtype = intent.getStringExtra("billType")!!

        findViewById<AutoResizeTextView>(R.id.tvTitle).text = partyName
        outstandingBillwiseDetailAdpater = OutstandingBillWiseVoucherDetailAdapter(this, outstndingbbillwisedeatillist, this)
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        val mDividerItemDecoration = DividerItemDecoration(
            this,
            linearLayoutManager.orientation
        )
        mDividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(mDividerItemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = outstandingBillwiseDetailAdpater

        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            // currentPage is reset to PAGE_START and then incremented, so every scroll-loaded page
            // runs with currentPage equal to 2. Because of that, onSuccess never reloads
            // TOTAL_PAGES after the first page.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage += 1
                // If a refresh happens during the one-second delay, requestGeneration changes and
                // this page load is skipped.
                val generation = requestGeneration

                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        if (generation == requestGeneration) {
                            sendRequestExpense()
                        }
                    }
                }, 1000L)
            }

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            callDetails()
            // The refresh spinner is cleared right away, not when the response arrives.
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }
        callDetails()

    }

    fun callDetails() {
        // The generation is bumped before anything else, so an in-flight response or a pending
        // delayed load from the previous listing is ignored.
        requestGeneration++
        outstndingbbillwisedeatillist.clear()
        outstandingBillwiseDetailAdpater.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false
        sendRequestExpense()
    }

    fun sendRequestExpense() {
        // Captured when the request is sent and compared again in both callbacks.
        val generation = requestGeneration
        val param = JsonObject()
        param.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        param.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // The payable flag selects Purchase or Sales vouchers. searchTerm is always sent empty,
        // whatever the field holds.
        if (isPayable) {
            param.addProperty("vouchersType", "Purchase")
        } else {
            param.addProperty("vouchersType", "Sales")
        }
        param.addProperty("voucherNumber", voucherNo)
        param.addProperty("startLimit", startLimit.toString())
        param.addProperty("endLimit", endLimit.toString())
        param.addProperty("partyLedgerName", partyName)
        param.addProperty("endDate", endDate)
        param.addProperty("startDate", startDate)
        param.addProperty("searchTerm", "")
        param.addProperty("billType", billtype)

        ApiCallingHelper().callPostApi(this, WebLinks.getUrl("Vouchers/getOutstandingBillWiseVouchersDetails"), param, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (generation != requestGeneration) return
                try {
                    isLoading = false
                    // The footer from the previous page is removed before new rows are appended.
                    // The checks below add one back only if more rows remain.
                    outstandingBillwiseDetailAdpater.removeLoadingFooter()
                    val jsonObject = JSONObject(response)
                    val jObject = jsonObject.getJSONObject("data")
                    val vouchers = jObject.getJSONArray("vouchers")
                    for (i in 0 until vouchers.length()) {
                        // Each voucher object becomes a model with an empty first field and 0 as
                        // its fourth argument. The other fields are read by key.
                        outstndingbbillwisedeatillist.add(
                            OutstandingBillwiseDetailModel(
                                "",
                                JsonHelper.getString(vouchers.getJSONObject(i), "voucherNumber"),
                                JsonHelper.getString(vouchers.getJSONObject(i), "voucherType"),
                                0,
                                JsonHelper.getString(vouchers.getJSONObject(i), "guid"),
                                JsonHelper.getString(vouchers.getJSONObject(i), "amount"),
                                JsonHelper.getString(vouchers.getJSONObject(i), "voucherDate")
                            )
                        )
                    }
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = jObject.getInt("totalCounts")
                    }
                    // Example: with totalCounts 45, the first page gives 20 rows, and 45 > 20 with
                    // currentPage 1 keeps the footer. The next page gives 40 rows with currentPage
                    // 2, so the footer stays. The third page gives 45 rows, which is no longer
                    // greater, so isLastPage becomes true and the footer is removed.
                    if (TOTAL_PAGES > outstndingbbillwisedeatillist.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            outstandingBillwiseDetailAdpater.addLoadingFooter()
                        } else {
                            isLastPage = true
                            outstandingBillwiseDetailAdpater.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        outstandingBillwiseDetailAdpater.removeLoadingFooter()
                    }
                    outstandingBillwiseDetailAdpater.notifyDataSetChanged()
                    // The empty-state text and the list swap visibility based on the total rows
                    // loaded so far, not just this page.
                    if (outstndingbbillwisedeatillist.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    // Parse errors, such as a missing data or vouchers key, are only logged. Rows
                    // parsed before the error stay in the list, but the adapter is not notified.
                    LogHelper.e(e.message)
                }
            }

            // A failed request stops further paging. It shows tvNoData and hides the list only
            // when no rows were loaded.
            override fun onFailure(errorMessage: String) {
                if (generation != requestGeneration) return
                isLastPage = true
                outstandingBillwiseDetailAdpater.removeLoadingFooter()
                if (outstndingbbillwisedeatillist.size == 0) {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            }

        }, isLoader)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        /**
         * The page number used for the first request. It is what lets onSuccess read totalCounts.
         */
        const val PAGE_START = 1
    }

    /**
     * currentPosition indexes the backing list directly, so adapter positions must match list
     * indices. The voucher type is compared case-insensitively: Journal and Contra open the
     * journal screen, Receipt and Payment open the receipt/payment screen, and any other type
     * falls through to the party voucher screen.
     */
    override fun onItemClick(currentPosition: Int) {
        if (outstndingbbillwisedeatillist[currentPosition].voucherType.toLowerCase() == "Journal".toLowerCase() || outstndingbbillwisedeatillist[currentPosition].voucherType.toLowerCase() == "Contra".toLowerCase()) {
            // All three destinations receive the same three extras: guid, vouchersType and
            // voucherNumber.
            Utility.callActivity(
                this, Intent(this, JournalVoucherDetailsActivity::class.java)
                    .putExtra("guid", outstndingbbillwisedeatillist[currentPosition].guid)
                    .putExtra("vouchersType", outstndingbbillwisedeatillist[currentPosition].voucherType)
                    .putExtra("voucherNumber", outstndingbbillwisedeatillist[currentPosition].voucherNumber)
            )
        } else if (outstndingbbillwisedeatillist[currentPosition].voucherType.toLowerCase() == "Receipt".toLowerCase() || outstndingbbillwisedeatillist[currentPosition].voucherType.toLowerCase() == "Payment".toLowerCase()) {
            Utility.callActivity(
                this,
                Intent(this, ReceiptPaymentVoucherDetailsActivity::class.java)
                    .putExtra("guid", outstndingbbillwisedeatillist[currentPosition].guid)
                    .putExtra("vouchersType", outstndingbbillwisedeatillist[currentPosition].voucherType)
                    .putExtra("voucherNumber", outstndingbbillwisedeatillist[currentPosition].voucherNumber)
            )
        } else {
            Utility.callActivity(
                this,
                Intent(this, MasterPartyDetailsVoucherDetailsActivity::class.java)
                    .putExtra("guid", outstndingbbillwisedeatillist[currentPosition].guid)
                    .putExtra("vouchersType", outstndingbbillwisedeatillist[currentPosition].voucherType)
                    .putExtra("voucherNumber", outstndingbbillwisedeatillist[currentPosition].voucherNumber)
            )
        }
    }

}
