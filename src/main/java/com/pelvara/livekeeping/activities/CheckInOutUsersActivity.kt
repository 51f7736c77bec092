/*
 * Shows a paged, searchable list of the company's users, fetched by POSTing offset, page size and
 * search term to the getCompanyAllUsers endpoint. Tapping a row opens PunchInOutReportActivity
 * with that user's id. callAPI resets the list and paging state, then sendRequestUser fetches the
 * first page. The scroll listener moves the offset forward and fetches later pages after a delay.
 * Every reset bumps requestGeneration, and any delayed fetch or response tagged with an older
 * generation is dropped, so results from an earlier search or refresh never mix into the current
 * list.
 */
package com.pelvara.livekeeping.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.CheckInoutUserAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.UserItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_check_in_out_users.*

import org.json.JSONObject
import java.util.Locale

@SuppressLint("SetTextI18n", "NotifyDataSetChanged")
class CheckInOutUsersActivity : AppCompatActivity(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {
    private var userItemModels = ArrayList<UserItemModel>()
    private lateinit var checkInoutUserAdapter: CheckInoutUserAdapter

    /**
     * Set from the first page's totalCounts, so it holds an item count rather than a page count;
     * it is compared against the number of items loaded.
     */
    var TOTAL_PAGES = 0
    var isLastPage = false
    var isLoading = false
    var currentPage = PAGE_START

    /**
     * Row offset sent to the server, while endLimit is the page size: successive pages ask for
     * offsets 0, 15, 30 and so on.
     */
    var startLimit = 0
    val endLimit = 15
    private var searchTerm = ""
    /**
     * Incremented on every reset; async work captures it and compares it on completion to tell
     * whether it is stale.
     */
    private var requestGeneration = 0

    companion object {
        private const val PAGE_START = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in_out_users)

        tvTitle?.text = resources.getString(R.string.str_user_tracking)
        llLeft.setOnClickListener { onBackPressed() }

        ivRight.setImageResource(R.drawable.ic_action_search)
        ivRight.setOnClickListener { searchingView.showSearch(true) }

        searchingView.setCursorDrawable(R.drawable.color_cursor_white)
        searchingView.setOnQueryTextListener(this)
        searchingView.setOpenSearchStartup(false)

        checkInoutUserAdapter = CheckInoutUserAdapter(this, userItemModels, this)
        val layoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = layoutManager
        val miniDivider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        miniDivider.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(miniDivider)
        recyclerView!!.adapter = checkInoutUserAdapter
        recyclerView!!.addOnScrollListener(object : PaginationScrollListener(layoutManager) {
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
                // Resetting to PAGE_START before adding one means currentPage is 2 after any
                // load-more, which only serves to keep totalCounts from being re-read on later
                // pages.
                currentPage = PAGE_START
                startLimit += endLimit
                isLoading = true
                isLastPage = false
                currentPage += 1
                // Fetch the next page after a short delay
                val generation = requestGeneration
                // The generation captured before the one-second delay stops the fetch if a search
                // or refresh reset the list meanwhile.
                Handler().postDelayed({ if (generation == requestGeneration) sendRequestUser(false) }, 1000)
            }
        })

        swipeToRefresh.setOnRefreshListener {
            callAPI(true)
            // The spinner is cleared at once rather than when the response arrives.
            swipeToRefresh.isRefreshing = false
        }
        callAPI(true)
    }

    override fun onItemClick(position: Int) {
        val intent = Intent(this, PunchInOutReportActivity::class.java)
        intent.putExtra("userId", userItemModels[position].userId)
        Utility.callActivity(this, intent)
    }

    fun callAPI(isLoad: Boolean) {
        // Bumped first, so callbacks still in flight from the previous list see a mismatch and do
        // not add rows to the cleared list.
        requestGeneration++
        userItemModels.clear()
        checkInoutUserAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        sendRequestUser(isLoad)
    }

    /**
     * The parameter shadows the isLoading field and is passed straight to callPostApi.
     */
    private fun sendRequestUser(isLoading: Boolean) {
        val generation = requestGeneration
        val requestObject = JsonObject()
        requestObject.addProperty("userId", LoginHelper.instance.userData.userId)
        requestObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        requestObject.addProperty("startLimit", startLimit)
        requestObject.addProperty("endLimit", endLimit)
        requestObject.addProperty("searchTerm", searchTerm)

        ApiCallingHelper().callPostApi(
            this, WebLinks.getUrl("UserPermissions/getCompanyAllUsers"), requestObject,
            object :
                ApiCallingInterface {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(response: String, message: String) {
                    // Responses from before the latest reset are ignored without touching state.
                    if (generation != requestGeneration) return
                    try {
                        this@CheckInOutUsersActivity.isLoading = false
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        // The key used is "users" in lowercase.
                        val jsonArray = jsonObject.getJSONArray("Users".lowercase(Locale.getDefault()))
                        for (i in 0 until jsonArray.length()) {
                            userItemModels.add(
                                UserItemModel(
                                    jsonArray.getJSONObject(i).getString("userId"),
                                    jsonArray.getJSONObject(i).getString("firstName"),
                                    jsonArray.getJSONObject(i).getString("lastName"),
                                    jsonArray.getJSONObject(i).getString("email")
                                )
                            )
                        }
                        if (currentPage == PAGE_START) {
                            TOTAL_PAGES = jsonObject.getInt("totalCounts")
                        }

                        // Example: with totalCounts 40, the first page leaves 15 rows, so 40 > 15
                        // and the footer is added. After the third page there are 40 rows, the
                        // test fails, and isLastPage stops further scroll loads.
                        if (TOTAL_PAGES > userItemModels.size) {
                            if (currentPage <= TOTAL_PAGES) {
                                checkInoutUserAdapter.addLoadingFooter()
                            } else {
                                isLastPage = true
                                checkInoutUserAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            checkInoutUserAdapter.removeLoadingFooter()
                        }
                        // The footer calls above do not refresh the list themselves here; this
                        // full refresh covers both the new rows and the footer change.
                        checkInoutUserAdapter.notifyDataSetChanged()

                        // An empty result shows the no-data text in place of the list.
                        if (userItemModels.size == 0) {
                            tvNoData.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            tvNoData.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // A parse error is only logged; isLoading was already cleared above, so
                        // scrolling can still trigger another load.
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    if (generation != requestGeneration) return
                    // Marking the last page on failure stops the scroll listener from retrying in
                    // a loop.
                    isLastPage = true
                    checkInoutUserAdapter.removeLoadingFooter()
                    if (userItemModels.size == 0) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }
            }, isLoading
        )
    }

    /**
     * A submit uses the query as given, with no length check, and restarts from the first page.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        searchTerm = query ?: ""
        callAPI(false)
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Clearing the text restores the unfiltered list. One or two characters do nothing, and
        // three or more start a new search on every keystroke.
        if (newText!!.isEmpty()) {
            searchTerm = ""
            callAPI(false)
        }
        if (newText.length > 2) {
            searchTerm = newText
            callAPI(false)
        }
        return true
    }

    override fun onBackPressed() {
        // Back closes an open search bar first, and leaves the screen only when no search is open.
        if (searchingView.isSearchOpen) {
            searchingView.closeSearch()
        } else {
            super.onBackPressed()
            Utility.killActivity(this)
        }
    }
}
