package com.pelvara.livekeeping.activities

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PartyDetailPurchasedAdapter
import com.pelvara.livekeeping.adapters.PartyDetailSoldAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.PartyDetailsPurchasedModel
import com.pelvara.livekeeping.models.PartyDetailsSoldModel
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * Shows a party's item-wise Sales or Purchase lines in one of two lists, loaded page by page from
 * the same endpoint with only vouchersType changed.
 */
class MasterPartyDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {

    companion object {
        /**
         * Held in the companion object, so every instance shares it. showSold sets 1 and
         * showPurchased sets 2.
         */
        var screenStatus: Int = 0
    }

    /**
     * Holds "totalCounts" from the first page's response and is compared against the number of
     * rows loaded, not a page count.
     */
    var TOTAL_PAGES: Int = 0
    var isLastPage: Boolean = false
    var isLoading: Boolean = false
    private lateinit var partyDetailPurchasedAdapter: PartyDetailPurchasedAdapter
    private lateinit var partyDetailSoldAdapter: PartyDetailSoldAdapter
    /**
     * Sent as the request's start offset and reset to 0 whenever a tab is opened again.
     */
    var startLimit: Int = 0
    private var partyDetailsSoldModels = ArrayList<PartyDetailsSoldModel>()
    private var partyDetailsPurchasedModels = ArrayList<PartyDetailsPurchasedModel>()
    private var ledgerId: String = ""
    private var partyLedgerName: String = ""
    /**
     * Passed through to callPostApi on every request from both tabs.
     */
    var isLoader: Boolean = true
    var currentPage: Int = 1
    val endLimit: Int
    private var startDate: String? = null
    private var endDate: String? = null
    private var searchTerm: String? = null

    private fun showSold() {
        screenStatus = 1
        findViewById<LinearLayout>(R.id_2.llRightOne).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id_2.recyclerViewSummary).visibility = View.GONE
        findViewById<RecyclerView>(R.id_2.recyclerViewSold).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id_2.recyclerViewPurchased).visibility = View.GONE
        findViewById<TextView>(R.id_2.tvSummary).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id_2.tvSold).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id_2.tvPurchased).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id_2.tvSummary).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id_2.tvSold).setTextColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id_2.tvPurchased).setTextColor(resources.getColor(R.color.colorPrimary))
        // Clearing the rows and resetting the paging state before the call makes the response be
        // handled as page 1, so totalCounts is read again for this tab.
        partyDetailsSoldModels.clear()
        partyDetailSoldAdapter.notifyDataSetChanged()
        currentPage = 1
        startLimit = 0
        isLoading = false
        isLastPage = false
        callSold()
    }

    fun callSold() {
        val params = JsonObject()
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // The response is read from the array whose key matches this value, "Sales".
        params.addProperty("vouchersType", "Sales")
        params.addProperty("partyLedgerName", partyLedgerName)
        params.addProperty("ledgerId", ledgerId)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        params.addProperty("startLimit", startLimit.toString())
        params.addProperty("endLimit", endLimit.toString())
        params.addProperty("searchTerm", searchTerm)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("LedgerDetails/getItemWiseLedgerDetails"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Cleared before parsing so a later page request is not blocked by this one.
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("Sales")
                    // The footer is taken off before new rows are appended and is only added back
                    // below if more rows remain.
                    partyDetailSoldAdapter.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.get(i) as JSONObject
                        partyDetailsSoldModels.add(
                            PartyDetailsSoldModel(
                                "0",
                                JsonHelper.getString(item, "name"),
                                JsonHelper.getString(item, "lastSalesDate"),
                                JsonHelper.getString(item, "lastPrice"),
                                JsonHelper.getString(item, "noOfQty"),
                                JsonHelper.getString(item, "lastDiscount")
                            )
                        )
                    }
                    // Only page 1 sets the total. Later pages keep the first value even if the
                    // server's count changes.
                    if (currentPage == 1) {
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }
                    // With totalCounts 45 and 20 rows loaded, the footer is added. Once 45 or more
                    // rows are held, isLastPage is set and no footer is shown.
                    if (TOTAL_PAGES > partyDetailsSoldModels.size) {
                        if (currentPage <= TOTAL_PAGES) partyDetailSoldAdapter.addLoadingFooter()
                        else {
                            isLastPage = true
                            partyDetailSoldAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        partyDetailSoldAdapter.removeLoadingFooter()
                    }

                    partyDetailSoldAdapter.notifyDataSetChanged()
                    // An empty list after a successful response, such as an empty first page,
                    // shows tvNoData instead of the list.
                    if (partyDetailsSoldModels.size == 0) {
                        findViewById<TextView>(R.id_2.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id_2.recyclerViewSold).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id_2.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id_2.recyclerViewSold).visibility = View.VISIBLE
                    }
                }

                // A failure marks the last page and hides the list, even if earlier pages had
                // already filled it.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    partyDetailSoldAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id_2.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id_2.recyclerViewSold).visibility = View.GONE
                }
            },
            isLoader
        )
    }

    private fun showPurchased() {
        // Mirrors showSold for the Purchase list: it resets the same shared paging fields before
        // the first request.
        screenStatus = 2
        findViewById<LinearLayout>(R.id_2.llRightOne).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id_2.recyclerViewSummary).visibility = View.GONE
        findViewById<RecyclerView>(R.id_2.recyclerViewSold).visibility = View.GONE
        findViewById<RecyclerView>(R.id_2.recyclerViewPurchased).visibility = View.VISIBLE
        findViewById<TextView>(R.id_2.tvSummary).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id_2.tvSold).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id_2.tvPurchased).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id_2.tvSummary).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id_2.tvSold).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id_2.tvPurchased).setTextColor(resources.getColor(R.color.colorWhite))
        partyDetailsPurchasedModels.clear()
        partyDetailPurchasedAdapter.notifyDataSetChanged()
        currentPage = 1
        startLimit = 0
        isLoading = false
        isLastPage = false
        callPurchased()
    }

    fun callPurchased() {
        val params = JsonObject()
        params.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        // The response is read from the array whose key matches this value, "Purchase".
        params.addProperty("vouchersType", "Purchase")
        params.addProperty("partyLedgerName", partyLedgerName)
        params.addProperty("ledgerId", ledgerId)
        params.addProperty("startDate", startDate)
        params.addProperty("endDate", endDate)
        params.addProperty("startLimit", startLimit.toString())
        params.addProperty("endLimit", endLimit.toString())
        params.addProperty("searchTerm", searchTerm)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("LedgerDetails/getItemWiseLedgerDetails"),
            params,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val jsonArray = jsonObject.getJSONArray("Purchase")
                    partyDetailPurchasedAdapter.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.get(i) as JSONObject
                        // The argument order differs from the sold model: lastDiscount comes
                        // before lastPrice, and noOfQty is read as an Int rather than a String.
                        partyDetailsPurchasedModels.add(
                            PartyDetailsPurchasedModel(
                                "0",
                                JsonHelper.getString(item, "name"),
                                JsonHelper.getString(item, "lastSalesDate"),
                                JsonHelper.getString(item, "lastDiscount"),
                                JsonHelper.getString(item, "lastPrice"),
                                JsonHelper.getInt(item, "noOfQty")
                            )
                        )
                    }
                    if (currentPage == 1) {
                        // Uses the same shared TOTAL_PAGES field as the sold list. It is only
                        // valid because showPurchased resets currentPage to 1 first.
                        TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > partyDetailsPurchasedModels.size) {
                        if (currentPage <= TOTAL_PAGES) partyDetailPurchasedAdapter.addLoadingFooter()
                        else {
                            isLastPage = true
                            partyDetailPurchasedAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        partyDetailPurchasedAdapter.removeLoadingFooter()
                    }

                    partyDetailPurchasedAdapter.notifyDataSetChanged()
                    if (partyDetailsPurchasedModels.size == 0) {
                        findViewById<TextView>(R.id_2.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id_2.recyclerViewPurchased).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id_2.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id_2.recyclerViewPurchased).visibility = View.VISIBLE
                    }
                }

                // As on the sold tab, a failure ends paging and shows tvNoData in place of any
                // rows already loaded.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    partyDetailPurchasedAdapter.removeLoadingFooter()
                    findViewById<TextView>(R.id_2.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id_2.recyclerViewPurchased).visibility = View.GONE
                }
            },
            isLoader
        )
    }

}
