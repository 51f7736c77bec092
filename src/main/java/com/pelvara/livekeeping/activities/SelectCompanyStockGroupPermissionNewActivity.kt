/*
 * Lets the user choose which stock groups a company user may access, for the company at
 * `companyPosition` in the shared `ApplicationLoader` list. Groups come from the `getItemGroup`
 * endpoint 30 rows at a time and are appended to one list that the adapter displays. A row starts
 * checked if "select all" is on or if its id is among the company's saved `stockGroupsModels`.
 * Searches restart from offset 0 and use `requestGeneration` to drop stale responses and delayed
 * page loads. Submit merges the checked rows into the saved groups, stores the result on the
 * shared model and posts it to the permission update endpoint.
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
import com.pelvara.livekeeping.adapters.SelectCompanyStockGroupPermissionAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SelectCompanyModel
import com.pelvara.livekeeping.models.SelectCompanyStockGroupPermissionModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_select_company_stock_group_permission.*

import org.json.JSONObject

/**
 * Acts as the query listener of `searchingView`, so typing and submitting in the search bar reach
 * `onQueryTextChange` and `onQueryTextSubmit` below.
 */
class SelectCompanyStockGroupPermissionNewActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {
    private lateinit var selectCompanyLedgerPermissionAdapter: SelectCompanyStockGroupPermissionAdapter
    /**
     * The adapter is built with this same list instance, so every `clear` and `add` here changes
     * what it shows. The field must be changed in place and never reassigned, or the adapter keeps
     * the old list.
     */
    private var selectCompanyLedgerPermissionModels: ArrayList<SelectCompanyStockGroupPermissionModel> = ArrayList()
    /**
     * Index into `ApplicationLoader.getInstance().selectCompanyModels`; stays 0 when the intent
     * has no "position" extra.
     */
    private var companyPosition = 0

    private var searchTerm = ""
    /**
     * Set only while a row click unticks "select all" in code. Without it the checkbox listener
     * would see `isChecked = false` and uncheck every loaded row.
     */
    private var isSyncingSelectAll = false
    /**
     * Raised only by `callAPIForSearch`. Search responses and delayed page loads compare their
     * captured value to it and do nothing if a newer search has started since.
     */
    private var requestGeneration = 0

    /**
     * Set back to `PAGE_START` on every reload, and always 2 after any load-more, because
     * `loadMoreItems` resets it before adding one.
     */
    var currentPage: Int = PAGE_START
    /**
     * Row offset sent to the server: 0 for the first page, then 30, 60, 90… as `loadMoreItems`
     * adds `endLimit`.
     */
    var startLimit = 0
    /**
     * Page size, sent as "endLimit" with every request.
     */
    val endLimit = 30
    var isLastPage = false
    var isLoading = false
    /**
     * Holds the server's "totalCounts" from the first page. It is compared against the number of
     * loaded rows and also returned to the scroll listener as the page count.
     */
    var TOTAL_PAGES = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company_stock_group_permission)
        ivRight.setImageResource(R.drawable.ic_action_search)
        tvTitle?.text = resources.getString(R.string.str_select_stock_group)
        llLeft.setOnClickListener(View.OnClickListener { onBackPressed() })
        llRight.setOnClickListener(View.OnClickListener { searchingView.showSearch(true) })
        if (intent.hasExtra("position")) {
            companyPosition = intent.getIntExtra("position", 0)
        }
        searchingView.setBackground(resources.getDrawable(R.drawable.rectangle_theme_background))
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)
        // Set before the change listener is attached, so restoring the saved state does not
        // trigger the loop that rewrites the rows.
        cbSelectAll.isChecked = ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllStockGroupsOrItems
        // Toggling "select all" sets every loaded row to the same state. Rows loaded later pick
        // the state up in the response handlers.
        cbSelectAll.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isSyncingSelectAll) return@setOnCheckedChangeListener
            for (i in selectCompanyLedgerPermissionModels.indices) selectCompanyLedgerPermissionModels[i].isChecked = isChecked
            selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
        }
        selectCompanyLedgerPermissionAdapter = SelectCompanyStockGroupPermissionAdapter(this@SelectCompanyStockGroupPermissionNewActivity, selectCompanyLedgerPermissionModels, object : OnItemClickListener {
            override fun onItemClick(pos: Int) {
                // Untick "select all" as soon as any row is unchecked
                if (cbSelectAll.isChecked) {
                    // Runs only while "select all" is ticked. The first unchecked row found
                    // unticks it under the sync guard, so the other rows keep their checks.
                    for (i in selectCompanyLedgerPermissionModels.indices) {
                        if (!selectCompanyLedgerPermissionModels[i].isChecked) {
                            isSyncingSelectAll = true
                            cbSelectAll.isChecked = false
                            isSyncingSelectAll = false
                            return
                        }
                    }
                }
            }
        })
        val linearLayoutManager = LinearLayoutManager(this@SelectCompanyStockGroupPermissionNewActivity)
        recyclerView.layoutManager = linearLayoutManager
        val itemDecoration = DividerItemDecoration(this@SelectCompanyStockGroupPermissionNewActivity, LinearLayoutManager.VERTICAL)
        itemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = selectCompanyLedgerPermissionAdapter

        // Asks for more rows when the list nears its end, unless `isLoading` or `isLastPage` says
        // otherwise.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return this@SelectCompanyStockGroupPermissionNewActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@SelectCompanyStockGroupPermissionNewActivity.isLoading
            }

            // Moves the offset forward by one page (0 → 30 → 60). With `currentPage` always 2
            // here, `totalCounts` is read again only after a full reload.
            override fun loadMoreItems() {
                currentPage = PAGE_START
                startLimit += endLimit
                // Marked as loading before the delayed request, so further scrolling during the
                // one-second wait does not queue duplicate pages.
                this@SelectCompanyStockGroupPermissionNewActivity.isLoading = true
                this@SelectCompanyStockGroupPermissionNewActivity.isLastPage = false
                currentPage += 1

                val generation = requestGeneration
                // The generation is captured now. If a search starts during the delay, this page
                // load is skipped and does not append old results to the new list.
                Handler().postDelayed(Runnable { if (generation == requestGeneration) sendRequestMasterParty(false) }, 1000)
            }
        })
        // First load is unfiltered and starts at offset 0.
        searchTerm = ""
        callAPI(true)

        btnSubmit.setOnClickListener(View.OnClickListener { onClickSubmit() })

    }

    /**
     * Stops with a hint if the adapter reports no selection. Otherwise it saves the choice on the
     * shared company model and then posts it.
     */
    private fun onClickSubmit() {
        if (!selectCompanyLedgerPermissionAdapter.isSelected()) {
            ToastHelper.displayInfo(R.string.str_please_select_stock_group)
            return
        }
        // With "select all" ticked, only the flag is stored, and the request below carries an
        // empty "stockGroups" array.
        if (cbSelectAll.isChecked) {
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllStockGroupsOrItems = true
        } else {
            // Example: saved groups {A, B, X}; loaded rows A, B, C, with A and C checked. X is
            // kept because it is not loaded, A and B are dropped, and the checked A and C are
            // added, giving {X, A, C}.
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllStockGroupsOrItems = false
            // Saved groups that are not loaded here (later pages, or outside the search) stay.
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].stockGroupsModels = ArrayList(
                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].stockGroupsModels.filter { saved -> selectCompanyLedgerPermissionModels.none { it.itemId == saved.itemId } } +
                selectCompanyLedgerPermissionAdapter.getCheckData())
        }
        val `object` = JsonObject()
        `object`.addProperty("permission_id", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].permissionId)
        `object`.addProperty("companyId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId)
        `object`.addProperty("userId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].userId)
        `object`.addProperty("mainUserId", LoginHelper.getInstance().userData.userId)
        `object`.addProperty("isAllStockGroupsOrItems", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllStockGroupsOrItems)
        val array = JsonArray()
        // Each saved group is sent with "isAllItems" true and an empty "stockItems" array, so
        // access is granted group by group rather than item by item.
        if (!ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllStockGroupsOrItems) {
            for (i in ApplicationLoader.getInstance().selectCompanyModels[companyPosition].stockGroupsModels.indices) {
                val object1 = JsonObject()
                object1.addProperty("guid", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].stockGroupsModels[i].itemId)
                object1.addProperty("isAllItems", true)
                object1.add("stockItems", JsonArray())
                array.add(object1)
            }
        }
        `object`.add("stockGroups", array)
        // On success `onBackPressed` runs. If the search bar is still open, that closes the search
        // instead of leaving the screen.
        ApiCallingHelper().callPostApi(this@SelectCompanyStockGroupPermissionNewActivity, WebLinks.getUrl("UserPermissions/updateStockGroupAndItemsWisePermissions"), `object`, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                onBackPressed()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    /**
     * Full unfiltered-state reload: empties the list, resets paging to the first page at offset 0,
     * then fetches. It does not change `requestGeneration`.
     */
    private fun callAPI(isSwipe: Boolean) {
        selectCompanyLedgerPermissionModels.clear()
        selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        sendRequestMasterParty(isSwipe)
    }

    /**
     * Serves both the first page and later pages. Its response appends to the current list and
     * never clears it, so the paging fields must be set before it is called.
     */
    internal fun sendRequestMasterParty(isSwipe: Boolean) {
        val `object` = JsonObject()
        `object`.addProperty("userId", LoginHelper.getInstance().userData.userId)
        `object`.addProperty("companyId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId)
        `object`.addProperty("searchTerm", searchTerm)
        `object`.addProperty("startLimit", startLimit.toString())
        `object`.addProperty("endLimit", endLimit.toString())
        ApiCallingHelper().callPostApi(this@SelectCompanyStockGroupPermissionNewActivity, WebLinks.getUrl("UserPermissions/getItemGroup"), `object`, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    // Cleared first, so a response that fails to parse still lets scrolling
                    // request again.
                    isLoading = false
                    val jsonResponse = JSONObject(response)
                    val dataObj = jsonResponse.getJSONObject("data")
                    val jsonArray = dataObj.getJSONArray("stockDetails")
                    // The loading footer is taken off before new rows are added, and put back
                    // below only if more rows remain.
                    selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val itemId = JsonHelper.getString(jsonArray.getJSONObject(i), "guid")
                        val masterIdName = JsonHelper.getString(jsonArray.getJSONObject(i), "stockGroupName")
                        val selectCompanyStockGroupPermissionModel = SelectCompanyStockGroupPermissionModel(itemId, masterIdName)
                        // Each new row is checked if "select all" is on, or if its "guid" matches
                        // the id of any saved stock group.
                        if (cbSelectAll.isChecked)
                            selectCompanyStockGroupPermissionModel.isChecked = true
                        else {
                            for (k in 0 until ApplicationLoader.getInstance().selectCompanyModels[companyPosition].stockGroupsModels.size) {
                                if (selectCompanyStockGroupPermissionModel.itemId == ApplicationLoader.getInstance().selectCompanyModels[companyPosition].stockGroupsModels[k].itemId) {
                                    selectCompanyStockGroupPermissionModel.isChecked = true
                                }
                            }
                        }
                        selectCompanyLedgerPermissionModels.add(selectCompanyStockGroupPermissionModel)
                    }
                    // "totalCounts" is read only on the first page. Later pages keep the value
                    // from that first response.
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = dataObj.getInt("totalCounts")
                    }
                    // Example with totalCounts 75: after the first page, 30 rows < 75 and page 1 ≤
                    // 75, so the footer is shown. After the third page, 75 rows is not below 75,
                    // so `isLastPage` is set and paging stops.
                    if (TOTAL_PAGES > selectCompanyLedgerPermissionModels.size) {
                        if (currentPage <= TOTAL_PAGES) selectCompanyLedgerPermissionAdapter.addLoadingFooter() else {
                            isLastPage = true
                            selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                    }
                    selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
                    // When no rows are loaded, the empty-state text replaces the list.
                    if (selectCompanyLedgerPermissionModels.size == 0) {
                        tvNoData?.visibility = View.VISIBLE
                        recyclerView?.visibility = View.GONE
                    } else {
                        tvNoData?.visibility = View.GONE
                        recyclerView?.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    // Malformed JSON or missing "data", "stockDetails" or "totalCounts" only gets
                    // logged. Rows parsed before the error stay in the list.
                    LogHelper.e(e.message)
                }
            }

            // A failed request marks the list as finished, so scrolling stops asking for pages
            // until the next reload or search.
            override fun onFailure(errorMessage: String) {
                isLastPage = true
                selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                if (selectCompanyLedgerPermissionModels.size == 0) {
                    tvNoData.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvNoData.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
            }
        }, isSwipe)
    }

    /**
     * Like `callAPI`, but raises the generation first. The response is then applied only if no
     * newer search has started.
     */
    private fun callAPIForSearch(isSwipe: Boolean) {
        val generation = ++requestGeneration
        selectCompanyLedgerPermissionModels.clear()
        selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        val `object` = JsonObject()
        `object`.addProperty("userId", LoginHelper.getInstance().userData.userId)
        `object`.addProperty("companyId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId)
        `object`.addProperty("searchTerm", searchTerm)
        `object`.addProperty("startLimit", startLimit.toString())
        `object`.addProperty("endLimit", endLimit.toString())
        ApiCallingHelper().callPostApi(this@SelectCompanyStockGroupPermissionNewActivity, WebLinks.getUrl("UserPermissions/getItemGroup"), `object`, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // A response from an older search is dropped, so typing quickly cannot leave
                // earlier results on screen.
                if (generation != requestGeneration) return
                try {
                    // Cleared again on arrival, which discards any rows appended by other
                    // responses while this request was in flight.
                    selectCompanyLedgerPermissionModels.clear()
                    selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
                    isLoading = false
                    val jsonResponse = JSONObject(response)
                    val dataObj = jsonResponse.getJSONObject("data")
                    val jsonArray = dataObj.getJSONArray("stockDetails")
                    selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                    for (i in 0 until jsonArray.length()) {
                        val itemId = JsonHelper.getString(jsonArray.getJSONObject(i), "guid")
                        val masterIdName = JsonHelper.getString(jsonArray.getJSONObject(i), "stockGroupName")
                        val selectCompanyStockGroupPermissionModel = SelectCompanyStockGroupPermissionModel(itemId, masterIdName)
                        if (cbSelectAll.isChecked)
                            selectCompanyStockGroupPermissionModel.isChecked = true
                        else {
                            for (k in 0 until ApplicationLoader.getInstance().selectCompanyModels[companyPosition].stockGroupsModels.size) {
                                if (selectCompanyStockGroupPermissionModel.itemId == ApplicationLoader.getInstance().selectCompanyModels[companyPosition].stockGroupsModels[k].itemId) {
                                    selectCompanyStockGroupPermissionModel.isChecked = true
                                }
                            }
                        }
                        selectCompanyLedgerPermissionModels.add(selectCompanyStockGroupPermissionModel)
                    }
                    if (currentPage == PAGE_START) {
                        TOTAL_PAGES = dataObj.getInt("totalCounts")
                    }
                    if (TOTAL_PAGES > selectCompanyLedgerPermissionModels.size) {
                        if (currentPage <= TOTAL_PAGES) selectCompanyLedgerPermissionAdapter.addLoadingFooter() else {
                            isLastPage = true
                            selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                    }
                    selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
                    if (selectCompanyLedgerPermissionModels.size == 0) {
                        tvNoData?.visibility = View.VISIBLE
                        recyclerView?.visibility = View.GONE
                    } else {
                        tvNoData?.visibility = View.GONE
                        recyclerView?.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {
                isLastPage = true
                selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                if (selectCompanyLedgerPermissionModels.size == 0) {
                    tvNoData?.visibility = View.VISIBLE
                    recyclerView?.visibility = View.GONE
                } else {
                    tvNoData?.visibility = View.GONE
                    recyclerView?.visibility = View.VISIBLE
                }
            }
        }, isSwipe)
    }

    /**
     * Runs a search for the submitted text from offset 0. Returns false.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        selectCompanyLedgerPermissionModels.clear()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        searchTerm = query
        callAPIForSearch(false)
        return false
    }

    /**
     * Empty text reloads the unfiltered list, and text longer than two characters searches. One or
     * two characters change nothing. Always returns true.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            selectCompanyLedgerPermissionModels.clear()
            currentPage = PAGE_START
            startLimit = 0
            isLoading = false
            isLastPage = false
            searchTerm = ""
            callAPIForSearch(false)
        }
        if (newText.length > 2) {
            selectCompanyLedgerPermissionModels.clear()
            currentPage = PAGE_START
            startLimit = 0
            isLoading = false
            isLastPage = false
            searchTerm = newText
            callAPIForSearch(false)
        }
        return true
    }

    companion object {
        /**
         * Number of the first page. `currentPage` equal to it tells the response handlers to read
         * "totalCounts".
         */
        private const val PAGE_START = 1
    }

    override fun onBackPressed() {
        // Back first closes an open search bar, and only finishes the activity when no search is
        // shown.
        if (searchingView.isSearchOpen) searchingView.closeSearch() else Utility.killActivity(this)
    }
}
