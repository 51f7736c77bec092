/*
 * Shows the company's stock items in a paged RecyclerView, loaded from the server 15 rows at a
 * time. callCreatedItem clears DataList and resets the paging state. It then calls refresh, which
 * posts userId, companyId, startLimit and endLimit and appends the parsed rows. Scrolling near the
 * end moves startLimit forward by endLimit and calls refresh again after a one-second delay.
 * onResume, swipe-to-refresh and a successful delete all reload from the first page, and taps open
 * CreateItemActivity.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CreatedStockItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnDeleteItemClickListener
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.CreatedStockItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject

import org.json.JSONObject

class CreatedItemActivity:AppCompatActivity(),OnDeleteItemClickListener {
    private var createdStockItemAdapter: CreatedStockItemAdapter? = null
    private var isLoading = false
    private var isLastPage = false
    /**
     * Holds the server's totalCounts, read only from a first-page response. It is compared against
     * DataList.size, so it works as a total item count.
     */
    private var TOTAL_PAGES = 0
    /**
     * Row offset sent to the server. It moves 0, 15, 30 and so on as each load-more adds endLimit.
     */
    private var startLimit = 0
    private var DataList = ArrayList<CreatedStockItemModel>()
    /**
     * Passed as the last argument to callPostApi. loadMoreItems sets it to false, and
     * callCreatedItem does not set it back.
     */
    private var isLoader = true
    private var currentPage = PAGE_START
    val endLimit = 15
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_created_item)

        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle?.text = resources.getString(R.string.str_stock_items)
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_add)
        findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            Utility.callActivity(this, CreateItemActivity::class.java)
        }
        createdStockItemAdapter = CreatedStockItemAdapter(this, DataList, this)

        val linearLayoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL, false
        )
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        val dv = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dv.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dv)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = createdStockItemAdapter
        findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object :
                PaginationScrollListener(linearLayoutManager) {

                override fun getTotalPageCount(): Int {
                    return TOTAL_PAGES
                }

                override fun isLastPage(): Boolean {
                    return this@CreatedItemActivity.isLastPage
                }

                override fun isLoading(): Boolean {
                    return this@CreatedItemActivity.isLoading
                }

                override fun loadMoreItems() {
                    // currentPage is reset to PAGE_START and then incremented, so it is always 2
                    // during a load-more. That keeps the totalCounts read in onSuccess from
                    // running again.
                    currentPage = PAGE_START
                    startLimit = startLimit + endLimit

                    // Set to true so the scroll listener sees a request in flight. onSuccess
                    // clears it again.
                    this@CreatedItemActivity.isLoading = true
                    isLoader = false
                    this@CreatedItemActivity.isLastPage = false
                    currentPage += 1
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            refresh()
                        }
                    }, 1000L)

                }
            })
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)!!
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // The spinner is turned off right after the request starts, not when the
                    // response arrives.
                    callCreatedItem()

                    findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
                }
            })
    }

    override fun onResume() {
        super.onResume()

        callCreatedItem()


    }


    override fun onItemClick(position: Int) {
        // For isTransfer -1 or 0, only the id is passed. For 1, an extra "itemName" key is passed
        // whose value is the literal string "itemName". Any other value does nothing.
        when (DataList[position].isTransfer) {
            -1,0 -> {
                Utility.callActivity(
                    this, CreateItemActivity::class.java, "itemId",
                    DataList[position].id
                )
            }
            1 -> {
                Utility.callActivity(
                    this,
                    CreateItemActivity::class.java,
                    "itemId",
                    DataList[position].id,
                    "itemName",
                    "itemName")
            }
        }
    }

    override fun onDeleteItemClick(position: Int) {
        // Rows with isTransfer equal to 1 cannot be deleted, so the tap is ignored.
        if (DataList[position].isTransfer != 1) {
            openDeleteDialog(position)
        }
    }

    private fun openDeleteDialog(pos: Int) {
        val strMessage = resources.getString(R.string.str_are_you_sure_you_want_to_delete)
        ToastHelper.displayDialogOkCancel(
            this, strMessage, object : OnItemClickListener {
                override fun onItemClick(position: Int) {
                    // The id is looked up in DataList by pos only when the user confirms, not when
                    // the dialog opens.
                    callDeleteCreatedItem(DataList[pos].id)
                }

            }
        )


    }


    /**
     * Clearing the list and resetting startLimit to 0 and currentPage to PAGE_START must happen
     * before refresh. Otherwise the new rows would be appended to the old ones, and totalCounts
     * would not be read again.
     */
    private fun callCreatedItem() {
        DataList.clear()
        createdStockItemAdapter!!.notifyDataSetChanged()
        currentPage= PAGE_START
        startLimit= 0
        isLoading=false
        isLastPage=false
        refresh()
    }
    /**
     * Requests one page at the current startLimit. On success it appends to DataList and never
     * clears it, so a full reload has to go through callCreatedItem.
     */
    fun refresh() {

        val requestObject = JsonObject()
        requestObject.addProperty(
            "userId",
            LoginHelper.instance!!.userData!!.userId
        )
        requestObject.addProperty(
            "companyId",
            LoginHelper.instance!!.userData!!.companyId
        )
        requestObject.addProperty("startLimit", startLimit)
        requestObject.addProperty("endLimit", endLimit)
        requestObject.addProperty("searchTerm", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Items/getItemListWithPaginationFromSync"),
            requestObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    isLoading = false
                    val jObject = JSONObject(response)
                    val jsonObject = jObject.getJSONObject("data")
                    val jArray = jsonObject.getJSONArray("itemDetails")

                    // The loading footer is taken off before rows are appended so it does not end
                    // up between rows. The check below adds it back if more items remain.
                    createdStockItemAdapter!!.removeLoadingFooter()


                    // An empty itemDetails array gives the range 0..-1, so no rows are added.
                    for (i in 0..(jArray!!.length() - 1)) {
                        val add = jArray!![i] as JSONObject
                        val cData = CreatedStockItemModel(
                            JsonHelper.getString(add, "itemId"),
                            JsonHelper.getString(add, "itemName"),
                          JsonHelper.getInt(add, "isTransfer")
                            )
                        DataList.add(cData)
                    }

                    if (currentPage == PAGE_START) TOTAL_PAGES = jsonObject.getInt("totalCounts")




                    // For example, with totalCounts 40 the first page leaves 15 rows: 40 > 15, so
                    // the footer is added. After 15 + 15 + 10 rows, 40 is not greater than 40, so
                    // isLastPage is set and the footer is removed.
                    if (TOTAL_PAGES > DataList.size) {
                        if (currentPage <= TOTAL_PAGES)
                            createdStockItemAdapter!!.addLoadingFooter()
                        else {
                            isLastPage = true
                            createdStockItemAdapter!!.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        createdStockItemAdapter!!.removeLoadingFooter()
                    }


                    createdStockItemAdapter!!.notifyDataSetChanged()

                    // Shows tvNoData in place of the list when no rows have been loaded.
                    if (DataList.size == 0) {
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE

                    }

                }

                // On failure, paging stops and the list is hidden in favour of tvNoData, even if
                // earlier pages had loaded.
                override fun onFailure(errorMessage: String) {
                    isLastPage = true
                    createdStockItemAdapter!!.removeLoadingFooter()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE

                }
            }, isLoader)
    }

    private fun callDeleteCreatedItem(itemId: String) {
        val requestObject = JsonObject()
        requestObject.addProperty("itemId", itemId)
        requestObject.addProperty(
            "companyId",
            LoginHelper.instance!!.userData!!.companyId
        )
        // company_id falls back to companyId when the user's company_id is an empty string.
        requestObject.addProperty(
            "company_id",
            if (LoginHelper.instance!!.userData!!.company_id.length == 0) LoginHelper.instance!!.userData!!.companyId else LoginHelper.instance!!.userData!!.company_id
        )
        // The delete request sends mainUserId as userId, while the list request sends the userData
        // userId.
        requestObject.addProperty("userId", LoginHelper.instance!!.userData!!.mainUserId)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Items/removeItemDetailsFromSync"),
            requestObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {

                    // After a successful delete, the whole list reloads from the first page so
                    // offsets and totals match the server.
                    callCreatedItem()


                }

                override fun onFailure(errorMessage: String) {

                    ToastHelper.displayInfo(errorMessage)

                }
            })
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }



    companion object {
        /**
         * Number of the first page. callCreatedItem resets currentPage to this value, and
         * onSuccess reads totalCounts only while currentPage equals it.
         */
        private val PAGE_START = 1
    }
}
