/*
 * Shows a paged list of items for one stock group or category, taken from the "itemName" and
 * "groupName" intent extras, and loads them from a POST endpoint 20 rows at a time. onCreate sets
 * up the list, the scroll-to-bottom pager and pull-to-refresh, then calls callItemsMaster, which
 * resets paging state and asks for the first page. Scrolling to the bottom moves startLimit
 * forward and posts a delayed request for the next page. Both request methods share startLimit,
 * totalPagesItems, masterItemModels, isPageLoading and requestGeneration. A response is dropped
 * when the generation it captured no longer matches, so a refresh discards replies to earlier
 * requests.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.MasterItemsAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.interfaces.OnMasterItemClickListener
import com.pelvara.livekeeping.models.MasterItemsModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_items_detail.*

import org.json.JSONObject

class ItemsDetailActivity : AppCompatActivity() {

    private lateinit var masterItemAdapter: MasterItemsAdapter
    /**
     * Offset sent as startLimit in the next request. It steps by endLimit (0, 20, 40…) on each
     * scroll load, goes back to 0 in callItemsMaster, and moves back one step when a later page
     * fails.
     */
    internal var startLimit = 0
    /**
     * Holds the server's totalCounts from the latest successful response, and stays 0 until then.
     * It is compared with masterItemModels.size to decide whether more pages remain.
     */
    internal var totalPagesItems: Int = 0
    /**
     * Rows handed to the adapter. Every change made to it here is followed by
     * masterItemAdapter.notifyDataSetChanged.
     */
    internal var masterItemModels = ArrayList<MasterItemsModel>()
    /**
     * Page size sent as endLimit, and also the step by which startLimit moves.
     */
    internal val endLimit = 20
    private var searchTerm = ""
    var itemName = ""
    /**
     * Holds the "groupName" extra. "group" picks the stock-group endpoint and "category" the
     * category endpoint; any other value means no request is ever sent.
     */
    var ischeck = ""
    /**
     * True from the moment a scroll load is queued until its response or failure arrives, so
     * repeated scroll events at the bottom do not queue extra pages. callItemsMaster clears it.
     */
    private var isPageLoading = false
    /**
     * Bumped by every reset. Each request captures the current value, and its callbacks return
     * early if the value has changed since.
     */
    private var requestGeneration = 0
    /**
     * Delayed page loads are posted here so that callItemsMaster can cancel any that have not yet
     * run.
     */
    private val pageHandler = Handler()

    private val onItemClickListenerItems = object : OnMasterItemClickListener {
        // The detail screen is not opened directly. The tapped item's name is handed to
        // MasterItemDetailsActivity only from the callback passed to callGetUserPermissions.
        override fun onItemClick(model: MasterItemsModel) {
            ApplicationLoader.getInstance()
                .callGetUserPermissions(this@ItemsDetailActivity, object : OnItemClickListener {
                    override fun onItemClick(pos: Int) {
                        Utility.callActivity(
                            this@ItemsDetailActivity, MasterItemDetailsActivity::class.java,
                            "itemName", model.itemName
                        )
                    }
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_items_detail)

        // Both extras are required: `!!` throws if either one is missing from the intent.
        itemName = intent.getStringExtra("itemName")!!
        ischeck = intent.getStringExtra("groupName")!!

        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle.setText(itemName)

        val llLeft = findViewById<LinearLayout>(R.id.llLeft)
        llLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        val llRight = findViewById<LinearLayout>(R.id.llRight)
        llRight.visibility = View.INVISIBLE

        val linearLayoutManager = LinearLayoutManager(this)
        masterItemAdapter =
            MasterItemsAdapter(this, masterItemModels, onItemClickListenerItems)
        recyclerViewItemsItems.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerViewItemsItems.layoutManager = linearLayoutManager
        // With nested scrolling off, nsvItems does all the scrolling, so the bottom of the list is
        // detected on the scroll view rather than on the RecyclerView.
        recyclerViewItemsItems.isNestedScrollingEnabled = false
        recyclerViewItemsItems.adapter = masterItemAdapter

        // Load the next page when scrolled down to the bottom and more items remain
        nsvItems.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            if (v.getChildAt(v.childCount - 1) != null) {
                // Fires only at the bottom while moving down. For example, with a child 3000 px
                // tall in a 1000 px view, it fires once scrollY reaches 2000 and is greater than
                // oldScrollY.
                if (scrollY >= v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight &&
                    scrollY > oldScrollY
                ) {
                    // More pages remain while the server total exceeds the loaded rows. With a
                    // total of 45, loads run at 20 and 40 rows loaded and stop at 45.
                    if (!isPageLoading && totalPagesItems > masterItemModels.size) {
                        isPageLoading = true
                        // The offset moves before the request is posted, so the request body reads
                        // the new page's offset.
                        startLimit += endLimit

                        // The request runs a second later. If callItemsMaster runs first, it
                        // removes this runnable and the page is never sent.
                        pageHandler.postDelayed(Runnable {
                            if (ischeck.equals("group")) {
                                sendRequestItemsMasterGroup(false)
                            } else if (ischeck.equals("category")) {
                                sendRequestItemsMasterCategory(false)
                            }
                        }, 1000)
                    }
                }
            }
        })
        swipeToRefresh.setOnRefreshListener {
            callItemsMaster()
            // The spinner is hidden right away; it does not wait for the response.
            swipeToRefresh.isRefreshing = false
        }
        callItemsMaster()
    }

    /**
     * Starts the list over from the first page. Removing pending runnables stops a queued page
     * load, and bumping requestGeneration makes in-flight responses ignore themselves. Both steps
     * must come before the new request, or old pages could be appended after the reset.
     */
    private fun callItemsMaster() {
        masterItemModels.clear()
        masterItemAdapter.notifyDataSetChanged()
        startLimit = 0
        totalPagesItems = 0
        pageHandler.removeCallbacksAndMessages(null)
        requestGeneration++
        isPageLoading = false
        if (ischeck.equals("group")) {
            sendRequestItemsMasterGroup(true)
        } else if (ischeck.equals("category")) {
            sendRequestItemsMasterCategory(true)
        }

    }

    /**
     * Loads one page for the stock group named by itemName, at the current startLimit. isLoading
     * is true for a first page (from callItemsMaster) and false for scroll pages; the failure
     * handler uses it, and it is also passed as the last argument of callPostApi.
     */
    internal fun sendRequestItemsMasterGroup(isLoading: Boolean) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("parent", itemName)
        // Captured before the call so the callbacks can tell whether a reset has happened since
        // this request was sent.
        val generation = requestGeneration
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Items/itemsByStockGroups"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // A stale response from before a refresh returns here and does not touch rows,
                    // offsets or flags.
                    if (generation != requestGeneration) return
                    isPageLoading = false
                    try {
                        val mainObject = JSONObject(response).getJSONObject("data")
                        totalPagesItems = mainObject.getInt("totalCounts")
                        val jsonArrItemDetails = mainObject.getJSONArray("itemDetails")
                        // The footer is dropped before rows are appended. It is added back only if
                        // the total still exceeds the loaded count.
                        masterItemAdapter.removeLoadingFooter()
                        for (i in 0 until jsonArrItemDetails.length()) {
                            // Every field is read with getString, so a row missing any key throws
                            // and drops into the catch below.
                            val itemId = jsonArrItemDetails.getJSONObject(i).getString("itemId")
                            val itemName = jsonArrItemDetails.getJSONObject(i).getString("itemName")
                            val amount = jsonArrItemDetails.getJSONObject(i).getString("amount")
                            val qty = jsonArrItemDetails.getJSONObject(i).getString("qty")
                            val avgPerRate = jsonArrItemDetails.getJSONObject(i).getString("avgPerRate")
                            val hsnCode = jsonArrItemDetails.getJSONObject(i).getString("hsnCode")

                            val masterItemsModel = MasterItemsModel(itemId, itemName, amount, qty, avgPerRate, hsnCode)
                            masterItemModels.add(masterItemsModel)
                        }
                        // For example, with a total of 45 and 40 rows loaded, the footer stays. At
                        // 45 rows it is removed.
                        if (totalPagesItems > masterItemModels.size)
                            masterItemAdapter.addLoadingFooter()
                        else
                            masterItemAdapter.removeLoadingFooter()
                        masterItemAdapter.notifyDataSetChanged()
                        // Switches between the "no data" text and the list depending on whether
                        // any rows are loaded. The views are looked up by id and null-checked, so
                        // a missing view is simply skipped.
                        if (masterItemModels.size == 0) {
                            val tvNoData = findViewById<TextView>(R.id.tvNoData)
                            tvNoData?.visibility = View.VISIBLE
                            val recyclerViewItemsItems = findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
                            recyclerViewItemsItems?.visibility = View.GONE
                        } else {
                            val tvNoData = findViewById<TextView>(R.id.tvNoData)
                            tvNoData?.visibility = View.GONE
                            val recyclerViewItemsItems = findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
                            recyclerViewItemsItems?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // Malformed JSON or missing keys are only logged. The steps after the
                        // failing line in the try block are skipped.
                        LogHelper.e(e.message)
                    }
                }

                // On failure the loaded rows are left as they are, and a failed later page returns
                // startLimit to its previous offset. Only the empty or non-empty views are refreshed.
                override fun onFailure(errorMessage: String) {
                    if (generation != requestGeneration) return
                    // Undoes the step made by the scroll listener, so the next scroll asks for the
                    // same page again. For example, a failed page at 40 puts startLimit back to
                    // 20, and the next scroll moves it to 40 again. First-page failures leave it
                    // at 0.
                    if (!isLoading) startLimit -= endLimit
                    isPageLoading = false
                    try {
                        masterItemAdapter.notifyDataSetChanged()
                        if (masterItemModels.size == 0) {
                            val tvNoData = findViewById<TextView>(R.id.tvNoData)
                            tvNoData?.visibility = View.VISIBLE
                            val recyclerViewItemsItems = findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
                            recyclerViewItemsItems?.visibility = View.GONE
                        } else {
                            val tvNoData = findViewById<TextView>(R.id.tvNoData)
                            tvNoData?.visibility = View.GONE
                            val recyclerViewItemsItems = findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
                            recyclerViewItemsItems?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }
            }, isLoading
        )
    }

    /**
     * Same flow as sendRequestItemsMasterGroup. Only the endpoint differs, and itemName is sent
     * under the "category" key instead of "parent".
     */
    internal fun sendRequestItemsMasterCategory(isLoading: Boolean) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startLimit", startLimit)
        jsonObject.addProperty("endLimit", endLimit)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("category", itemName)
        val generation = requestGeneration
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Items/itemsByCategory"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // Ignores replies to requests sent before the latest reset.
                    if (generation != requestGeneration) return
                    isPageLoading = false
                    try {
                        val mainObject = JSONObject(response).getJSONObject("data")
                        totalPagesItems = mainObject.getInt("totalCounts")
                        val jsonArrItemDetails = mainObject.getJSONArray("itemDetails")
                        // Removes the footer before appending, and re-adds it below only if more
                        // rows remain.
                        masterItemAdapter.removeLoadingFooter()
                        for (i in 0 until jsonArrItemDetails.length()) {
                            val itemId = jsonArrItemDetails.getJSONObject(i).getString("itemId")
                            val itemName = jsonArrItemDetails.getJSONObject(i).getString("itemName")
                            val amount = jsonArrItemDetails.getJSONObject(i).getString("amount")
                            val qty = jsonArrItemDetails.getJSONObject(i).getString("qty")
                            val avgPerRate = jsonArrItemDetails.getJSONObject(i).getString("avgPerRate")
                            val hsnCode = jsonArrItemDetails.getJSONObject(i).getString("hsnCode")

                            val masterItemsModel = MasterItemsModel(itemId, itemName, amount, qty, avgPerRate, hsnCode)
                            masterItemModels.add(masterItemsModel)
                        }
                        // Keeps the loading footer only while the server total is larger than the
                        // rows held.
                        if (totalPagesItems > masterItemModels.size)
                            masterItemAdapter.addLoadingFooter()
                        else
                            masterItemAdapter.removeLoadingFooter()
                        masterItemAdapter.notifyDataSetChanged()
                        // Shows the "no data" text when the list is still empty, and shows the
                        // list otherwise.
                        if (masterItemModels.size == 0) {
                            val tvNoData = findViewById<TextView>(R.id.tvNoData)
                            tvNoData?.visibility = View.VISIBLE
                            val recyclerViewItemsItems = findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
                            recyclerViewItemsItems?.visibility = View.GONE
                        } else {
                            val tvNoData = findViewById<TextView>(R.id.tvNoData)
                            tvNoData?.visibility = View.GONE
                            val recyclerViewItemsItems = findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
                            recyclerViewItemsItems?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                // Works like the group failure handler: rows stay as they are, a failed scroll
                // page moves startLimit back one step, and the empty or non-empty views are
                // refreshed.
                override fun onFailure(errorMessage: String) {
                    if (generation != requestGeneration) return
                    if (!isLoading) startLimit -= endLimit
                    isPageLoading = false
                    try {
                        masterItemAdapter.notifyDataSetChanged()
                        if (masterItemModels.size == 0) {
                            val tvNoData = findViewById<TextView>(R.id.tvNoData)
                            tvNoData?.visibility = View.VISIBLE
                            val recyclerViewItemsItems = findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
                            recyclerViewItemsItems?.visibility = View.GONE
                        } else {
                            val tvNoData = findViewById<TextView>(R.id.tvNoData)
                            tvNoData?.visibility = View.GONE
                            val recyclerViewItemsItems = findViewById<RecyclerView>(R.id.recyclerViewItemsItems)
                            recyclerViewItemsItems?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }
            }, isLoading
        )
    }

    override fun onBackPressed() {
        // Back, whether from the system or from llLeft, is handled through Utility.killActivity
        // rather than the default back behaviour.
        Utility.killActivity(this)
    }
}
