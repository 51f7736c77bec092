/*
 * Shows the server's ledger list in pages of 15, lets the user open a ledger in
 * CreateLedgerActivity, and deletes non-transfer ledgers after a confirmation. Each resume or
 * pull-to-refresh goes through callCreatedLedger, which clears the list and paging state and then
 * calls refresh. refresh posts startLimit and endLimit to Ledgers/ledgersFromSync, appends the
 * returned rows, and either shows the loading footer or marks the last page. While the user
 * scrolls, PaginationScrollListener reads isLoading, isLastPage and TOTAL_PAGES, and loadMoreItems
 * advances startLimit and calls refresh after a delay. A delete posts to
 * Ledgers/removeLedgerDetailsFromSync and then reloads from the first page.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CreatedLedgerAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnDeleteItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CreatedLedgerModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_created_ledger.*

import org.json.JSONObject

/**
 * The activity is the adapter's click and delete listener, and the positions it receives index
 * createdLedgerModels.
 */
class CreatedLedgerActivity : AppCompatActivity(), OnDeleteItemClickListener {
    override fun onItemClick(position: Int) {
        // isTransfer picks the extras: 1 passes ledgerId plus a ledgerName extra whose value is
        // the literal text "ledgerName", -1 and 0 pass only ledgerId, and any other value opens
        // nothing.
        when (createdLedgerModels[position].isTransfer) {
            1 -> {
                Utility.callActivity(
                    this,
                    CreateLedgerActivity::class.java,
                    "ledgerId",
                    createdLedgerModels[position].id,
                    "ledgerName",
                    "ledgerName"
                )
            }
            -1, 0 -> {
                Utility.callActivity(
                    this,
                    CreateLedgerActivity::class.java,
                    "ledgerId",
                    createdLedgerModels[position].id
                )
            }
        }
    }

    companion object {
        /**
         * First page number; refresh compares currentPage with it to decide when to read
         * totalCounts.
         */
        private const val PAGE_START = 1
    }

    /**
     * Pagination state.
     */
    var isLoading = false
    /**
     * The scroll listener reads both flags; refresh clears isLoading on success and sets
     * isLastPage when no more rows are expected or the request fails.
     */
    var isLastPage = false

    /**
     * Total number of ledgers reported by the server.
     */
    var TOTAL_PAGES = 0

    private lateinit var createdLedgerAdapter: CreatedLedgerAdapter

    /**
     * Current page and start and end limit of the request.
     */
    var startLimit = 0
    /**
     * Page size: each request asks for 15 rows starting at startLimit, and loadMoreItems adds 15
     * to startLimit, so the offsets run 0, 15, 30.
     */
    val endLimit = 15
    /**
     * Passed as the last argument of callPostApi. It is true for the first load and set to false
     * by loadMoreItems, and callCreatedLedger never resets it, so later full reloads also pass
     * false.
     */
    var isLoader = true
    var currentPage = PAGE_START

    /**
     * The ledger list.
     */
    private var createdLedgerModels = ArrayList<CreatedLedgerModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_created_ledger)
        tvTitle?.text = resources.getString(R.string.str_ledgers)

        llLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        // The add button is hidden, although its listener still opens CreateLedgerActivity with no
        // extras.
        llRight.visibility = View.INVISIBLE
        ivRight.setImageResource(R.drawable.ic_action_add)
        llRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utility.callActivity(this@CreatedLedgerActivity, CreateLedgerActivity::class.java)
            }
        })

        // The adapter gets createdLedgerModels and this activity as listener; refresh and
        // callCreatedLedger change that list and then notify the adapter.
        createdLedgerAdapter = CreatedLedgerAdapter(this, createdLedgerModels, this)

        val linearLayoutManager = LinearLayoutManager(this)

        recyclerView.layoutManager = linearLayoutManager
        val itemDecor = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecor.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(itemDecor)
        recyclerView.adapter = createdLedgerAdapter
        // The listener decides when to page from the three callbacks below; TOTAL_PAGES holds the
        // ledger count, not a page count.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                // currentPage is reset to PAGE_START and then incremented, so it is 2 on every
                // page after the first, and refresh reads totalCounts only for the first page.
                currentPage = PAGE_START
                startLimit += endLimit


                // isLoading blocks further loadMoreItems calls until refresh succeeds; on failure
                // it stays true, and isLastPage is set as well.
                isLoading = true
                isLoader = false
                isLastPage = false
                currentPage += 1

                // Load the next page after a short delay
                Handler().postDelayed({
                    // The next request runs one second later with the advanced startLimit.
                    refresh()
                }, 1000)
            }

        })

        swipeToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull restarts from the first page, and the spinner is cleared as soon as the
                // request is issued, not when it returns.
                callCreatedLedger()
                swipeToRefresh.isRefreshing = false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including right after onCreate, so the list is rebuilt after
        // returning from CreateLedgerActivity.
        callCreatedLedger()
    }

    override fun onDeleteItemClick(position: Int) {
        // Transfer ledgers (isTransfer 1) get no delete dialog.
        if (createdLedgerModels[position].isTransfer != 1)
            openDeleteDialog(position)
    }

    private fun openDeleteDialog(pos: Int) {
        // The confirm callback ignores its own position and deletes the row captured as pos.
        ToastHelper.displayDialogOkCancel(
            this,
            resources.getString(R.string.str_are_you_sure_you_want_to_delete),
            object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    callDeleteCreatedLedger(createdLedgerModels[pos].id)
                }
            })
    }

    private fun callCreatedLedger() {
        // The list is emptied and the adapter notified before paging state is reset, so the screen
        // stays blank until the first page arrives.
        createdLedgerModels.clear()
        createdLedgerAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        refresh()
    }

    fun refresh() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.instance.userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)
        jsonObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgersFromSync"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    isLoading = false
                    val data = JSONObject(response)
                    val dataArray = data.getJSONObject("data")
                    val routerArray = dataArray.getJSONArray("ledgerDetails")
                    // The footer is removed before rows are appended and is added back below only
                    // if more rows are expected.
                    createdLedgerAdapter.removeLoadingFooter()
                    for (i in 0 until routerArray.length()) {
                        val objGetLedger = routerArray.get(i) as JSONObject
                        val jsonModel = CreatedLedgerModel(
                            JsonHelper.getString(objGetLedger, "ledgerId"),
                            JsonHelper.getString(objGetLedger, "ledgerName"),
                            JsonHelper.getInt(objGetLedger, "isTransfer")
                        )
                        createdLedgerModels.add(jsonModel)
                    }
                    if (currentPage == PAGE_START) {
                        // Example: totalCounts 40 gives TOTAL_PAGES 40. After 15 and after 30
                        // rows, the footer comes back because currentPage (1, then 2) is at most
                        // 40. At 40 rows, the else branch sets isLastPage.
                        TOTAL_PAGES = dataArray.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > createdLedgerModels.size) {
                        if (currentPage <= TOTAL_PAGES) {
                            createdLedgerAdapter.addLoadingFooter()
                        } else {
                            isLastPage = true
                            createdLedgerAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        createdLedgerAdapter.removeLoadingFooter()
                    }

                    createdLedgerAdapter.notifyDataSetChanged()

                    // An empty result shows tvNoData instead of the list.
                    if (createdLedgerModels.size == 0) {
                        recyclerView.visibility = View.GONE
                        tvNoData.visibility = View.VISIBLE

                    } else {
                        recyclerView.visibility = View.VISIBLE
                        tvNoData.visibility = View.GONE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // Failure marks the last page, so scrolling stops requesting until
                    // callCreatedLedger resets it, and it hides the list even if earlier pages
                    // were loaded.
                    isLastPage = true
                    createdLedgerAdapter.removeLoadingFooter()
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE

                }

            }, isLoader
        )
    }

    private fun callDeleteCreatedLedger(ledgerId: String) {

        val jsonObject = JsonObject()
        jsonObject.addProperty("ledgerId", ledgerId)
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        // company_id falls back to companyId when empty; this request sends mainUserId as userId,
        // unlike the list request.
        jsonObject.addProperty(
            "company_id",
            if (LoginHelper.instance.userData.company_id.isEmpty()) LoginHelper.instance.userData.companyId else LoginHelper.instance.userData.company_id
        )
        jsonObject.addProperty("userId", LoginHelper.instance.userData.mainUserId)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/removeLedgerDetailsFromSync"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // A successful delete reloads the whole list from offset 0.
                    callCreatedLedger()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    override fun onBackPressed() {
        // Back goes through Utility.killActivity instead of the default handling.
        Utility.killActivity(this)
    }
}
