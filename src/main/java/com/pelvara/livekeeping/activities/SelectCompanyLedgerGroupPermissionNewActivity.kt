/*
 * Lets the user choose which ledger groups a company's permission covers, loading them page by
 * page from UserPermissions/getLedgerGroups and saving the choice through
 * UserPermissions/updateLedgerGroupAndLedgerWisePermissions. The company is chosen by the
 * "position" intent extra, which indexes ApplicationLoader's shared selectCompanyModels; that
 * entry supplies the ids, the saved group list and the all-groups flag, and submit updates it in
 * place. Rows are kept in one list handed to the adapter; callAPI, callAPIForSearch and the scroll
 * listener reset or advance startLimit, currentPage, isLoading and isLastPage before each request.
 * The select-all checkbox and the row listener keep each other in step through
 * suppressSelectAllChange, and searchRequestId lets a newer search discard older search responses
 * and pending page loads.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SelectCompanyLedgerGroupPermissionAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.SelectCompanyLedgerGroupPermissionModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * Registered as the search view's query listener in onCreate, so typed and submitted text reaches
 * onQueryTextChange and onQueryTextSubmit.
 */
class SelectCompanyLedgerGroupPermissionNewActivity : AppCompatActivity(),
    SearchingViewTwo.OnQueryTextListener {
    /**
     * Receives selectCompanyLedgerPermissionModels at construction; the activity changes that list
     * and then calls notifyDataSetChanged.
     */
    private lateinit var selectCompanyLedgerPermissionAdapter: SelectCompanyLedgerGroupPermissionAdapter

    /**
     * Rows for the current search, cleared on every reload and appended to by each page response;
     * submit uses it to tell which saved groups were on screen.
     */
    private var selectCompanyLedgerPermissionModels = ArrayList<SelectCompanyLedgerGroupPermissionModel>()
    /**
     * Index into ApplicationLoader's selectCompanyModels, read from the "position" extra.
     */
    private var companyPosition = 0
    /**
     * Compared with PAGE_START in the response handlers to decide whether totalCounts is read.
     */
    var currentPage = PAGE_START
    var isLastPage = false
    /**
     * Holds the response's totalCounts, read only while currentPage equals PAGE_START; the
     * handlers compare it with the number of loaded rows.
     */
    var TOTAL_PAGES = 0
    var isLoading = false
    /**
     * Row offset sent to the server; reset to 0 on every reload and raised by endLimit on each
     * load-more, giving 0, 30, 60 and so on.
     */
    var startLimit = 0
    /**
     * Fixed row count sent unchanged as endLimit with every request.
     */
    val endLimit = 30
    private var searchTerm: String = ""
    /**
     * Set while the row listener unchecks select-all, so the select-all listener does not clear
     * every row.
     */
    private var suppressSelectAllChange = false
    /**
     * Raised by each callAPIForSearch; responses and delayed page loads that captured an older
     * value are dropped.
     */
    private var searchRequestId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company_ledger_group_permission)
        val ivRight = findViewById<ImageView>(R.id.ivRight)
        ivRight.setImageResource(R.drawable.ic_action_search)
        val tvTitle = findViewById<AutoResizeTextView>(R.id.tvTitle)
        tvTitle?.text = resources.getString(R.string.str_select_ledger_group)
        val llLeft = findViewById<LinearLayout>(R.id.llLeft)
        llLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        val llRight = findViewById<LinearLayout>(R.id.llRight)
        llRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The search view is set not to open at startup, so this button is what opens it.
                val searchingView = findViewById<SearchingViewTwo>(R.id.searchingView)
                searchingView.showSearch(true)
            }
        })
        val intent = intent
        // Without the extra, companyPosition keeps 0 and the first shared company is edited.
        if (intent.hasExtra("position")) {
            companyPosition = intent.getIntExtra("position", 0)
        }
        val searchingView = findViewById<SearchingViewTwo>(R.id.searchingView)
        searchingView.setBackground(resources.getDrawable(R.drawable.rectangle_theme_background))
        findViewById<SearchingViewTwo>(R.id.searchingView).setOnQueryTextListener(this)
        findViewById<SearchingViewTwo>(R.id.searchingView).setOpenSearchStartup(false)
        val cbSelectAll = findViewById<CheckBox>(R.id.cbSelectAll)
        // Set before the listener below is attached, so this assignment runs no row loop; that
        // listener also uses the adapter, which is only assigned further down.
        cbSelectAll.isChecked =
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers
        findViewById<CheckBox>(R.id.cbSelectAll).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(cb: CompoundButton, b: Boolean) {
                // Returns early when the change comes from onItemClick, which only needs the box
                // to show that not every row is checked.
                if (suppressSelectAllChange) return
                // Applies the new state to every loaded row; rows from later pages get it on
                // arrival, because the handlers read select-all for each new row.
                var i = 0
                val size = selectCompanyLedgerPermissionModels.size
                while (i < size) {
                    selectCompanyLedgerPermissionModels[i].isChecked = b
                    i++
                }
                selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
            }
        })
        selectCompanyLedgerPermissionAdapter = SelectCompanyLedgerGroupPermissionAdapter(
            this@SelectCompanyLedgerGroupPermissionNewActivity,
            selectCompanyLedgerPermissionModels,
            object : OnItemClickListener {
                // Ignores the position and rescans every loaded row.
                override fun onItemClick(position: Int) {
                    // Only while select-all is on does the first unchecked row turn it off;
                    // nothing here turns select-all back on when all rows become checked.
                    if (findViewById<CheckBox>(R.id.cbSelectAll).isChecked) {
                        var i = 0
                        val size = selectCompanyLedgerPermissionModels.size
                        while (i < size) {
                            if (!selectCompanyLedgerPermissionModels[i].isChecked) {
                                // The flag brackets the assignment so onCheckedChanged returns at
                                // once instead of unchecking every row.
                                suppressSelectAllChange = true
                                findViewById<CheckBox>(R.id.cbSelectAll).isChecked = false
                                suppressSelectAllChange = false
                                break
                            }
                            i++
                        }
                    }
                }
            })
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = selectCompanyLedgerPermissionAdapter
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager) {
            // Returns TOTAL_PAGES, which holds the server's totalCounts.
            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES

            }

            // The qualified this reads the activity's flag, because the anonymous listener
            // declares its own isLastPage.
            override fun isLastPage(): Boolean {
                return this@SelectCompanyLedgerGroupPermissionNewActivity.isLastPage
            }

            override fun isLoading(): Boolean {
                return this@SelectCompanyLedgerGroupPermissionNewActivity.isLoading
            }

            // Moves the window to the next page and requests it after a short delay
            override fun loadMoreItems() {
                // currentPage is reset and then incremented, so it is PAGE_START + 1 (2) after
                // every load-more, and appended responses skip rereading totalCounts. Example:
                // startLimit goes from 0 to 30 on the first call and to 60 on the second.
                currentPage = PAGE_START
                startLimit += endLimit
                // Reports a pending request to the scroll listener until the response handler
                // clears it.
                this@SelectCompanyLedgerGroupPermissionNewActivity.isLoading = true
                this@SelectCompanyLedgerGroupPermissionNewActivity.isLastPage = false
                currentPage += 1
                // Captures the current search id; if a search starts during the 1000 ms delay the
                // ids differ and no request is sent, so the advanced offset never reaches the new
                // search's list.
                val requestId = searchRequestId
                Handler().postDelayed(Runnable { if (requestId == searchRequestId) sendRequestMasterParty(false) }, 1000)
            }
        })
        // The first load is unfiltered and passes true as callPostApi's last argument; search and
        // load-more requests pass false.
        searchTerm = ""
        callAPI(true)
        findViewById<Button>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onClickSubmit()
            }
        })
    }

    private fun onClickSubmit() {
        // Nothing is saved unless the adapter reports a selection; otherwise a toast asks the user
        // to pick a group.
        if (selectCompanyLedgerPermissionAdapter.isSelected()) {
            if (findViewById<CheckBox>(R.id.cbSelectAll).isChecked) {
                // With select-all on, only the flag is stored; the saved group list is left as it
                // was and is not sent.
                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers = true
            } else {
                // Example: saved A and X, loaded rows A and B. A is dropped from the saved list
                // because it is loaded, X stays, and the adapter's getCheckData list is appended,
                // so loaded rows replace their earlier saved state.
                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers = false
                // Saved groups that are not loaded here (later pages, or outside the search) stay.
                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels = ArrayList(
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels.filter { saved -> selectCompanyLedgerPermissionModels.none { it.itemId == saved.itemId } } +
                    selectCompanyLedgerPermissionAdapter.getCheckData())
            }
            // The payload takes its ids and flag from the shared company model updated just above,
            // so those assignments must come first.
            val jsonObject = JsonObject()
            jsonObject.addProperty(
                "permission_id",
                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].permissionId
            )
            jsonObject.addProperty(
                "companyId",
                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId
            )
            jsonObject.addProperty(
                "userId",
                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].userId
            )
            // mainUserId comes from the logged-in user, userId from the company model.
            jsonObject.addProperty("mainUserId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty(
                "isAllGroupsOrLedgers",
                ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers
            )
            val jsonArray = JsonArray()
            // ledgerGroups stays an empty array when all groups are granted; otherwise it gets one
            // entry per saved group, each with isAllLedgers true and an empty ledgers array.
            // Example: saved A and X give two entries with guids A and X.
            if (!ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers) {
                var i = 0
                val size =
                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels!!.size
                while (i < size) {
                    val jsonObject1 = JsonObject()
                    jsonObject1.addProperty(
                        "guid",
                        ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels[i].itemId
                    )
                    jsonObject1.addProperty("isAllLedgers", true)
                    jsonObject1.add("ledgers", JsonArray())
                    jsonArray.add(jsonObject1)
                    i++
                }
            }
            jsonObject.add("ledgerGroups", jsonArray)
            // On success onBackPressed runs, which closes the search view if it is open rather
            // than leaving the screen; on failure the server message is shown and the screen
            // stays.
            ApiCallingHelper().callPostApi(
                this@SelectCompanyLedgerGroupPermissionNewActivity,
                WebLinks.getUrl("UserPermissions/updateLedgerGroupAndLedgerWisePermissions"),
                jsonObject,
                object : ApiCallingInterface {
                    override fun onSuccess(response: String, message: String) {
                        onBackPressed()
                    }

                    override fun onFailure(message: String) {
                        ToastHelper.displayInfo(message)
                    }
                })
        } else {
            ToastHelper.displayInfo(R.string.str_please_select_ledger_group)
        }
    }

    /**
     * Full reload from the first page: empties the list and the adapter, resets the paging fields
     * and requests with the current searchTerm; the argument is passed unchanged to callPostApi.
     */
    private fun callAPI(isLoading: Boolean) {
        selectCompanyLedgerPermissionModels.clear()
        selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        this.isLoading = false
        isLastPage = false
        sendRequestMasterParty(isLoading)
    }

    // Requests one page of ledger groups for the selected company and appends it to the list
    fun sendRequestMasterParty(isLoading: Boolean) {
        // Body of user, company, search term and offset window as strings, e.g. startLimit "30"
        // and endLimit "30" for the second page.
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty(
            "companyId",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId
        )
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty(
            "startLimit",
            java.lang.String.valueOf(startLimit)
        )
        jsonObject.addProperty(
            "endLimit",
            java.lang.String.valueOf(endLimit)
        )
        ApiCallingHelper().callPostApi(
            this@SelectCompanyLedgerGroupPermissionNewActivity,
            WebLinks.getUrl("UserPermissions/getLedgerGroups"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // Cleared before parsing, so a response that fails to parse still lets the
                        // scroll listener ask again.
                        this@SelectCompanyLedgerGroupPermissionNewActivity.isLoading = false
                        val jsonArray = JSONObject(response).getJSONObject("data").getJSONArray("ledgerGroups")
                        // The footer is removed before rows are appended and added back below if
                        // more rows remain.
                        selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                        var i = 0
                        val length = jsonArray.length()
                        while (i < length) {
                            val selectCompanyLedgerGroupPermissionModel =
                                SelectCompanyLedgerGroupPermissionModel(
                                    JsonHelper.getString(jsonArray.getJSONObject(i), "guid"),
                                    JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerName")
                                )
                            // A new row is checked when select-all is on; otherwise only when its
                            // guid matches a group saved on the shared company model.
                            if (findViewById<CheckBox>(R.id.cbSelectAll).isChecked) {
                                selectCompanyLedgerGroupPermissionModel.isChecked = true;
                            } else {
                                var j = 0
                                val size =
                                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels!!.size
                                while (j < size) {
                                    if (selectCompanyLedgerGroupPermissionModel.itemId
                                            == ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels[j].itemId
                                    ) {
                                        selectCompanyLedgerGroupPermissionModel.isChecked = true
                                    }
                                    j++
                                }
                            }
                            selectCompanyLedgerPermissionModels.add(
                                selectCompanyLedgerGroupPermissionModel
                            )
                            i++
                        }
                        // Only a response with currentPage at PAGE_START sets TOTAL_PAGES.
                        // Example: totalCounts 75 with 30 rows loaded gives 75 > 30 and
                        // currentPage 1 <= 75, so a footer is added; once 75 rows are loaded,
                        // isLastPage turns true.
                        if (currentPage == PAGE_START) TOTAL_PAGES =
                            JSONObject(response).getJSONObject("data")
                                .getInt("totalCounts")
                        if (TOTAL_PAGES > selectCompanyLedgerPermissionModels.size) {
                            if (currentPage <= TOTAL_PAGES) selectCompanyLedgerPermissionAdapter.addLoadingFooter() else {
                                isLastPage = true
                                selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                            }
                        } else {
                            // Reached when all rows are loaded or totalCounts is 0, which ends
                            // paging.
                            isLastPage = true
                            selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                        }
                        selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
                        // An empty list shows tvNoData in place of the RecyclerView, e.g. a search
                        // with no matches.
                        if (selectCompanyLedgerPermissionModels.size == 0) {
                            val noDataTextView = findViewById<TextView>(R.id.tvNoData)
                            noDataTextView?.visibility = View.VISIBLE
                            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                            recyclerView?.visibility = View.GONE
                        } else {
                            val noDataTextView = findViewById<TextView>(R.id.tvNoData)
                            noDataTextView?.visibility = View.GONE
                            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                            recyclerView?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // Parse errors, such as a missing data or ledgerGroups key, are only
                        // logged; rows appended before the error stay in the list.
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(message: String) {
                    // A failed page ends paging so the scroll listener stops asking; rows already
                    // loaded stay visible.
                    isLastPage = true
                    selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                    if (selectCompanyLedgerPermissionModels.size == 0) {
                        val noDataTextView = findViewById<TextView>(R.id.tvNoData)
                        noDataTextView?.visibility = View.VISIBLE
                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                        recyclerView?.visibility = View.GONE
                    } else {
                        val noDataTextView = findViewById<TextView>(R.id.tvNoData)
                        noDataTextView?.visibility = View.GONE
                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                        recyclerView?.visibility = View.VISIBLE
                    }
                }
            },
            isLoading
        )
    }

    private fun callAPIForSearch(isLoading: Boolean) {
        // The pre-increment gives this request a new id, which both response handlers compare
        // against.
        val requestId = ++searchRequestId
        selectCompanyLedgerPermissionModels.clear()
        selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        this.isLoading = false
        isLastPage = false
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty(
            "companyId",
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId
        )
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty(
            "startLimit",
            java.lang.String.valueOf(startLimit)
        )
        jsonObject.addProperty(
            "endLimit",
            java.lang.String.valueOf(endLimit)
        )
        ApiCallingHelper().callPostApi(
            this@SelectCompanyLedgerGroupPermissionNewActivity,
            WebLinks.getUrl("UserPermissions/getLedgerGroups"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        // A response from an older search returns without touching the list or the
                        // paging fields.
                        if (requestId != searchRequestId) return
                        // The list is cleared again on arrival, so it holds only this response's
                        // rows even if rows from another request were added after the first clear.
                        // When several searches are in flight, only the latest one is shown.
                        selectCompanyLedgerPermissionModels.clear()
                        selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()
                        this@SelectCompanyLedgerGroupPermissionNewActivity.isLoading = false
                        // From here the handling matches sendRequestMasterParty: checked state
                        // from select-all or saved guids, totalCounts from the first page, then
                        // footer and empty-view updates.
                        val jsonArray = JSONObject(response).getJSONObject("data").getJSONArray("ledgerGroups")
                        selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                        var i = 0
                        val length = jsonArray.length()
                        while (i < length) {
                            val selectCompanyLedgerGroupPermissionModel =
                                SelectCompanyLedgerGroupPermissionModel(
                                    JsonHelper.getString(jsonArray.getJSONObject(i), "guid"),
                                    JsonHelper.getString(jsonArray.getJSONObject(i), "ledgerName")
                                )
                            if (findViewById<CheckBox>(R.id.cbSelectAll).isChecked) {
                                selectCompanyLedgerGroupPermissionModel.isChecked = true;
                            } else {
                                var j = 0
                                val size =
                                    ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels!!.size
                                while (j < size) {
                                    if (selectCompanyLedgerGroupPermissionModel.itemId
                                            == ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels[j].itemId
                                    ) {
                                        selectCompanyLedgerGroupPermissionModel.isChecked = true
                                    }
                                    j++
                                }
                            }
                            selectCompanyLedgerPermissionModels.add(
                                selectCompanyLedgerGroupPermissionModel
                            )
                            i++
                        }
                        if (currentPage == PAGE_START) TOTAL_PAGES =
                            JSONObject(response).getJSONObject("data")
                                .getInt("totalCounts")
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
                            val noDataTextView = findViewById<TextView>(R.id.tvNoData)
                            noDataTextView?.visibility = View.VISIBLE
                            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                            recyclerView?.visibility = View.GONE
                        } else {
                            val noDataTextView = findViewById<TextView>(R.id.tvNoData)
                            noDataTextView?.visibility = View.GONE
                            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                            recyclerView?.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(message: String) {
                    // A stale failure is ignored so it cannot end paging for the newer search.
                    if (requestId != searchRequestId) return
                    isLastPage = true
                    selectCompanyLedgerPermissionAdapter.removeLoadingFooter()
                    if (selectCompanyLedgerPermissionModels.size == 0) {
                        val noDataTextView = findViewById<TextView>(R.id.tvNoData)
                        noDataTextView?.visibility = View.VISIBLE
                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                        recyclerView?.visibility = View.GONE
                    } else {
                        val noDataTextView = findViewById<TextView>(R.id.tvNoData)
                        noDataTextView?.visibility = View.GONE
                        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                        recyclerView?.visibility = View.VISIBLE
                    }
                }
            },
            isLoading
        )
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // The list is emptied here without notifying the adapter. callAPIForSearch notifies right after
        // clearing it again.
        selectCompanyLedgerPermissionModels.clear()
        // The same fields are reset again inside callAPIForSearch.
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        // Submitting reloads the first page filtered by the submitted query.
        searchTerm = query
        callAPIForSearch(false)
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Clearing the text reloads the unfiltered list; one or two characters send nothing and
        // keep the current rows; three or more search by the text as typed. Example: "ab" does
        // nothing, "abc" sends searchTerm "abc".
        if (newText.length == 0) {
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

    override fun onBackPressed() {
        val searchingView = findViewById<SearchingViewTwo>(R.id.searchingView)
        // Back first closes an open search view; only with search closed does it call
        // Utility.killActivity.
        if (searchingView.isSearchOpen()) {
            findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()
        } else {
            Utility.killActivity(this)
        }
    }

    companion object {
        /**
         * First page number; every reload resets currentPage to it.
         */
        private const val PAGE_START = 1
    }
}
