package com.pelvara.livekeeping.activities

import android.view.View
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
import org.json.JSONException
import org.json.JSONObject

class MasterPartyDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {

    /**
     * screenStatus lives in the companion object, so it is shared by every instance of this
     * activity and keeps its value after one closes. refreshCurrent2 relies on it to choose which
     * tab to reload.
     */
    companion object {
        // 0 = summary, 1 = sold, 2 = purchased
        var screenStatus = 0
    }

    internal var TOTAL_PAGES = 0
    internal var isLastPage = false
    internal var isLoading = false
    private lateinit var partyDetailPurchasedAdapter: PartyDetailPurchasedAdapter
    private lateinit var partyDetailSoldAdapter: PartyDetailSoldAdapter
    internal var startLimit: Int = 0
    private var partyDetailsSoldModels: ArrayList<PartyDetailsSoldModel> = ArrayList()
    private var partyDetailsPurchasedModels: ArrayList<PartyDetailsPurchasedModel> = ArrayList()
    private var ledgerId: String? = ""
    private var partyLedgerName: String? = ""
    private var isLoader: Boolean = true
    internal var currentPage = 1
    internal val endLimit: Int
    private var startDate: String? = null
    private var endDate: String? = null
    private var searchTerm: String? = null
    private var selectModels: Array<String>

    /**
     * Reloads the sold tab from the first page. It resets the paging state and replaces the list
     * with the server result.
     */
    private fun showSold2() {
        screenStatus = 1
        findViewById<RecyclerView>(R.id_2.recyclerViewSummary).visibility = View.GONE
        findViewById<RecyclerView>(R.id_2.recyclerViewSold).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id_2.recyclerViewPurchased).visibility = View.GONE
        findViewById<TextView>(R.id_2.tvSummary).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id_2.tvSold).setBackgroundColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id_2.tvPurchased).setBackgroundColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id_2.tvSummary).setTextColor(resources.getColor(R.color.colorPrimary))
        findViewById<TextView>(R.id_2.tvSold).setTextColor(resources.getColor(R.color.colorWhite))
        findViewById<TextView>(R.id_2.tvPurchased).setTextColor(resources.getColor(R.color.colorPrimary))
        // The list and paging state are reset before the request, so a new search or refresh
        // starts again at startLimit 0 rather than continuing from an old offset.
        partyDetailsSoldModels.clear()
        partyDetailSoldAdapter.notifyDataSetChanged()
        currentPage = 1
        startLimit = 0
        isLoading = false
        isLastPage = false
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("vouchersType", "Sales")
        jsonObject.addProperty("partyLedgerName", partyLedgerName)
        jsonObject.addProperty("ledgerId", ledgerId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        // The limits are sent as strings, not JSON numbers.
        jsonObject.addProperty("startLimit", "" + startLimit)
        jsonObject.addProperty("endLimit", "" + endLimit)
        jsonObject.addProperty("searchTerm", searchTerm)
        ApiCallingHelper().callPostApi(
            this@MasterPartyDetailsActivity,
            WebLinks.getUrl("LedgerDetails/getItemWiseLedgerDetails"),
            jsonObject,
            object : ApiCallingInterface {

                @Throws(JSONException::class)
                override fun onSuccess(response: String, message: String) {
                    // The list is cleared again when the response arrives. The request always asks
                    // from startLimit 0, so the response must replace the rows. Appending would
                    // show them twice if two refreshes finish one after the other.
                    partyDetailsSoldModels.clear()
                    partyDetailSoldAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jtCape = JSONObject(response)
                    // A missing "data", "Sales" or "totalCounts" key makes these org.json getters
                    // throw JSONException.
                    val jObj = jtCape.getJSONObject("data")
                    val jsonSalesObject = jObj.getJSONArray("Sales")
                    // The footer is removed before the new rows are added, so it never sits
                    // between them.
                    partyDetailSoldAdapter.removeLoadingFooter()
                    run {
                        var d = 0
                        val n = jsonSalesObject.length()
                        while (d < n) {
                            val jsonObject1 = jsonSalesObject.get(d) as JSONObject
                            partyDetailsSoldModels.add(
                                PartyDetailsSoldModel(
                                    "0",
                                    JsonHelper.getString(jsonObject1, "name"),
                                    JsonHelper.getString(jsonObject1, "lastSalesDate"),
                                    JsonHelper.getString(jsonObject1, "lastPrice"),
                                    JsonHelper.getString(jsonObject1, "noOfQty"),
                                    JsonHelper.getString(jsonObject1, "lastDiscount")
                                )
                            )
                            d++
                        }
                    }
                    // totalCounts is read only on the first page and is compared with the number
                    // of loaded rows. For example, 45 total and 20 rows loaded adds a footer and
                    // leaves isLastPage false. 45 total with 45 rows marks the last page.
                    if (currentPage == 1) {
                        TOTAL_PAGES = jObj.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > partyDetailsSoldModels.size) {
                        if (currentPage <= TOTAL_PAGES) partyDetailSoldAdapter.addLoadingFooter() else {
                            isLastPage = true
                            partyDetailSoldAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        partyDetailSoldAdapter.removeLoadingFooter()
                    }
                    partyDetailSoldAdapter.notifyDataSetChanged()

                    if (partyDetailsSoldModels.size == 0) {
                        findViewById<TextView>(R.id_2.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id_2.recyclerViewSold).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id_2.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id_2.recyclerViewSold).visibility = View.VISIBLE
                    }

                }

                override fun onFailure(errorMessage: String) {
                    // A failed call sets isLastPage, so no further pages are asked for until the
                    // tab is reloaded.
                    isLastPage = true
                    partyDetailSoldAdapter.removeLoadingFooter()
                    // tvNoData is shared by all tabs. Whichever request finishes last decides
                    // whether it is shown.
                    findViewById<TextView>(R.id_2.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id_2.recyclerViewSold).visibility = View.GONE
                }

            },
            isLoader
        )
    }

    /**
     * This mirrors showSold2 with "Purchase" as the voucher type and response key.
     */
    private fun showPurchased2() {
        screenStatus = 2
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
        val jsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("vouchersType", "Purchase")
        jsonObject.addProperty("partyLedgerName", partyLedgerName)
        jsonObject.addProperty("ledgerId", ledgerId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("startLimit", "" + startLimit)
        jsonObject.addProperty("endLimit", "" + endLimit)
        jsonObject.addProperty("searchTerm", searchTerm)
        ApiCallingHelper().callPostApi(
            this@MasterPartyDetailsActivity,
            WebLinks.getUrl("LedgerDetails/getItemWiseLedgerDetails"),
            jsonObject,
            object : ApiCallingInterface {

                @Throws(JSONException::class)
                override fun onSuccess(response: String, message: String) {
                    partyDetailsPurchasedModels.clear()
                    partyDetailPurchasedAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jtCape = JSONObject(response)
                    val jObj = jtCape.getJSONObject("data")
                    val jsonSalesObject = jObj.getJSONArray("Purchase")
                    partyDetailPurchasedAdapter.removeLoadingFooter()
                    run {
                        var d = 0
                        val n = jsonSalesObject.length()
                        while (d < n) {
                            val jsonObject1 = jsonSalesObject.get(d) as JSONObject
                            // The argument order is not the same as in the sold model. Discount
                            // comes before price here, and noOfQty is read as an int instead of a
                            // string.
                            partyDetailsPurchasedModels.add(
                                PartyDetailsPurchasedModel(
                                    "0",
                                    JsonHelper.getString(jsonObject1, "name"),
                                    JsonHelper.getString(jsonObject1, "lastSalesDate"),
                                    JsonHelper.getString(jsonObject1, "lastDiscount"),
                                    JsonHelper.getString(jsonObject1, "lastPrice"),
                                    JsonHelper.getInt(jsonObject1, "noOfQty")
                                )
                            )
                            d++
                        }
                    }
                    if (currentPage == 1) {
                        TOTAL_PAGES = jObj.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > partyDetailsPurchasedModels.size) {
                        if (currentPage <= TOTAL_PAGES) partyDetailPurchasedAdapter.addLoadingFooter() else {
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

    private fun refreshCurrent2() {
        when (screenStatus) {
            0 -> showSummary()
            1 -> showSold2()
            2 -> showPurchased2()
        }
    }

    /**
     * Clearing the text reloads with an empty searchTerm and returns false. One or two characters
     * trigger no request, and three or more start a search.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            // After a clear, searchTerm becomes "" rather than its initial null, so later requests
            // send an empty string.
            searchTerm = ""
            refreshCurrent2()
            // isLoader is switched off only after this refresh, so the first clear may still show
            // the loader. Later requests run without it.
            isLoader = false
            return false
        } else if (newText.length > 2) {
            // isLoader is set before the refresh, so a search started while typing never shows the
            // loader.
            isLoader = false
            searchTerm = newText
            refreshCurrent2()
        }
        return true
    }


    private fun onClickAddVoucher() {
        if (selectModels.isNotEmpty()) {
            openDialogAddVoucher()
        } else {
            callGetLedgerVoucherType()
        }
    }
}
