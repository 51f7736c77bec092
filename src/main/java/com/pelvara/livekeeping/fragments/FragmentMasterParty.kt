/*
 * Shows a paged, searchable list of party ledgers fetched from the "Ledgers" endpoint, and opens a
 * ledger's details when a row is tapped. Every request sends an offset (startLimit), a page size
 * (endLimit) and the current searchTerm, then appends the parsed rows to masterPartyModels and
 * refreshes the adapter. callAPI restarts the plain list; callAPIForSearch restarts it for the
 * search box; the scroll listener appends further pages through sendRequestMasterParty. The paging
 * flags (isLoading, isLastPage, currentPage, TOTAL_PAGES) and the list are shared by all these
 * paths, so each reset path clears them before a new first page is requested.
 */
package com.pelvara.livekeeping.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.activities.CreateLedgerActivity
import com.pelvara.livekeeping.activities.MasterPartyDetailsActivity
import com.pelvara.livekeeping.adapters.PartyItemsAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PartyItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.pelvara.livekeeping.views.PaginationScrollListener
import com.google.gson.JsonObject
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.StatedFragment
import org.json.JSONObject

class FragmentMasterParty : StatedFragment(), OnItemClickListener, SearchingViewTwo.OnQueryTextListener {

    /**
     * Backing rows for the adapter; the fragment mutates this list in place and then calls
     * notifyDataSetChanged.
     */
    private var masterPartyModels: ArrayList<PartyItemModel> = ArrayList()
    private lateinit var masterPartyItemAdapter: PartyItemsAdapter
    var isLoader: Boolean = true
    /**
     * Starts true so the scroll listener asks for nothing until callAPI has reset the paging state
     * and sent the first request.
     */
    var isLoading: Boolean = true
    var isLastPage: Boolean = false
    /**
     * Holds the server's totalCounts, a row count that is compared against masterPartyModels.size,
     * not a page count.
     */
    var TOTAL_PAGES: Int = 0
    var currentPage: Int = PAGE_START
    var startLimit: Int = 0
    /**
     * Page size sent with every request; startLimit advances by this amount, so offsets run 0, 30,
     * 60, and so on.
     */
    val endLimit: Int = 30
    /**
     * Runs the delayed load-more fetch; every reset path clears its queue so a pending page cannot
     * append to a freshly reset list.
     */
    private val loadMoreHandler = Handler()

    companion object {
        private const val PAGE_START = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_master_party, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // llTabs is looked up in the activity's layout, while the other views come from this
        // fragment's own view.
        requireActivity().let {
            val llTabs = it.findViewById<LinearLayout>(R.id.llTabs)
            llTabs.visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tvTitle).text = requireContext().resources.getString(R.string.str_party)

            requireView().findViewById<LinearLayout>(R.id.llRightOne).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivRightOne).setImageResource(R.drawable.ic_action_add)
            requireView().findViewById<ImageView>(R.id.ivRightTwo).setImageResource(R.drawable.ic_action_search)
            requireView().findViewById<LinearLayout>(R.id.llLeftOne).visibility = View.INVISIBLE

            requireView().findViewById<LinearLayout>(R.id.llRightOne).setOnClickListener {
                Utility.callActivity(requireContext(), CreateLedgerActivity::class.java)
            }

            requireView().findViewById<LinearLayout>(R.id.llRightTwo).setOnClickListener {
                requireView().findViewById<SearchingViewTwo>(R.id.searchingView).showSearch(true)
            }

            // getDrawable without a theme is the deprecated overload, but it still returns the
            // drawable.
            requireView().findViewById<SearchingViewTwo>(R.id.searchingView).background = resources.getDrawable(R.drawable.rectangle_theme_background)
            requireView().findViewById<SearchingViewTwo>(R.id.searchingView).setOnQueryTextListener(this)
            requireView().findViewById<SearchingViewTwo>(R.id.searchingView).setOpenSearchStartup(false)

            masterPartyItemAdapter = PartyItemsAdapter(context, masterPartyModels, this)

            val layoutManager = LinearLayoutManager(it)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = masterPartyItemAdapter
            requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(layoutManager) {
                override fun getTotalPageCount(): Int = TOTAL_PAGES

                override fun isLastPage(): Boolean = this@FragmentMasterParty.isLastPage

                override fun isLoading(): Boolean = this@FragmentMasterParty.isLoading

                // currentPage is reset to PAGE_START and then incremented, so every load-more
                // request runs with currentPage equal to 2. Because of that, the totalCounts read
                // in the success handler happens only for the first page. isLoader is false here,
                // so paged fetches pass false as the final callPostApi argument.
                override fun loadMoreItems() {
                    currentPage = PAGE_START
                    startLimit += endLimit
                    this@FragmentMasterParty.isLoading = true
                    isLoader = false
                    this@FragmentMasterParty.isLastPage = false
                    currentPage += 1
                    // Fetch the next page after a short delay
                    loadMoreHandler.postDelayed({ sendRequestMasterParty() }, 1000)
                }
            })

            // The spinner is turned off right after the request is sent, so it does not wait for
            // the response.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
                callAPI()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
            }

            // searchTerm must be empty before the first fetch, because every request body includes
            // it.
            searchTerm = ""
            callAPI()
        }
    }

    /**
     * Called from outside the fragment; requireView throws IllegalStateException when no view
     * exists yet, and that exception is caught and logged.
     */
    fun refreshData(){
        try {
            requireView().findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()
            searchTerm = ""
            callAPI()
        }catch (e:Exception){
            LogHelper.e(e.message)
        }
    }

    /**
     * Restarts the unfiltered list from offset 0 with isLoader true. Queued load-more callbacks
     * are removed first, and the rows are cleared and the adapter notified before the request, so
     * stale rows and the loading footer vanish at once.
     */
    private fun callAPI(){
        loadMoreHandler.removeCallbacksAndMessages(null)
        masterPartyModels.clear()
        masterPartyItemAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        isLoader = true
        isLoading = false
        isLastPage = false

        sendRequestMasterParty()
    }

    /**
     * Builds the request from the current startLimit and searchTerm, so callers must set these
     * first. The response is appended to whatever is already in masterPartyModels.
     */
    fun sendRequestMasterParty(){
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("searchTerm", searchTerm)

        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Ledgers"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    isLoading = false
                    // The loading footer is dropped before new rows are appended, so it does not
                    // end up in the middle of the list.
                    masterPartyItemAdapter.removeLoadingFooter()
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val listArray = jsonObject.getJSONArray("ledgerDetails")
                    for (i in 0 until listArray.length()) {
                        val object1 = listArray.getJSONObject(i)
                        val ischeckIn: Boolean
                        var punch_id = ""
                        val punchDetailsObj = object1.getJSONObject("punchDetails")
                        // An empty punchDetails object counts as checked-in with no punch_id.
                        // Otherwise the ledger is checked-in only when punchOutDetails is
                        // non-empty.
                        if (punchDetailsObj.length() == 0){
                            ischeckIn = true
                        } else {
                            // Once punchDetails is non-empty, both punchInDetails and
                            // punchOutDetails must be present. A missing key throws JSONException,
                            // which is caught below; any rows already added stay in the list and
                            // no footer or empty-state update runs.
                            val punchInDetailsObj = punchDetailsObj.getJSONObject("punchInDetails")
                            val punchOutDetailsObj = punchDetailsObj.getJSONObject("punchOutDetails")
                            punch_id = punchDetailsObj.getString("_id")
                            if (punchOutDetailsObj.length() == 0){
                                ischeckIn = false
                            } else {
                                ischeckIn = true
                            }
                        }

                        masterPartyModels.add(PartyItemModel(object1.getString("ledgerId"), object1.getString("ledgerName"), object1.getString("masterReservedName"), ischeckIn, punch_id, object1.getString("ledger_id")))
                    }
                    // Worked case with totalCounts 75: the first page gives 30 rows, so a footer
                    // is shown. The next page brings the count to 60, so the footer stays. The
                    // third brings it to 75, and isLastPage becomes true.
                    if (currentPage == PAGE_START) TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    if (TOTAL_PAGES > masterPartyModels.size){
                        if (currentPage <= TOTAL_PAGES) masterPartyItemAdapter.addLoadingFooter() else {
                            isLastPage = true
                            masterPartyItemAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        masterPartyItemAdapter.removeLoadingFooter()
                    }
                    masterPartyItemAdapter.notifyDataSetChanged()
                    // The empty-state text replaces the list only when no rows have loaded at all.
                    if (masterPartyModels.size == 0){
                        requireView().findViewById<TextView>(R.id.tvNoData)?.visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvNoData)?.visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.VISIBLE
                    }
                } catch (e : Exception){
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {
                // A failure marks the list as finished, so the scroll listener stops asking for
                // more pages. Rows already loaded stay visible.
                isLastPage = true
                masterPartyItemAdapter.removeLoadingFooter()
                if (masterPartyModels.size == 0){
                    view?.findViewById<TextView>(R.id.tvNoData)?.visibility = View.VISIBLE
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.GONE
                } else {
                    view?.findViewById<TextView>(R.id.tvNoData)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.VISIBLE
                }
            }
        },isLoader)
    }

    /**
     * Permissions are fetched before the details screen opens. The row is read from
     * masterPartyModels by the outer position when the callback fires, not by the callback's pos.
     */
    override fun onItemClick(position: Int) {
        ApplicationLoader.getInstance().callGetUserPermissions(context, object : OnItemClickListener{
            override fun onItemClick(pos: Int) {
                ApplicationLoader.getInstance().punching = masterPartyModels[position].IscheckIn
                val intent = Intent(context, MasterPartyDetailsActivity::class.java)
                intent.putExtra("ledgerId", masterPartyModels[position].ledgerId)
                intent.putExtra("partyLedgerName", masterPartyModels[position].ledgerName)
                intent.putExtra("masterReservedName", masterPartyModels[position].masterReservedName)
                intent.putExtra("isPunchIn", masterPartyModels[position].IscheckIn)
                intent.putExtra("ledger_id", masterPartyModels[position].ledger_guid)
                intent.putExtra("punch_id", masterPartyModels[position].punch_id)
                // Request code 111 is matched in onActivityResult, which reloads the list from
                // scratch on RESULT_OK.
                startActivityForResult(intent, 111)
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            searchTerm = ""
            callAPI()
        }

    }

    /**
     * Sent as searchTerm by both request paths; an empty value is what the unfiltered list
     * requests send.
     */
    private var searchTerm = ""
    /**
     * The parameter shadows the isLoading field and is passed as the final callPostApi argument;
     * callers pass false. Unlike callAPI, this method resets the paging state and builds the
     * request body itself.
     */
    private fun callAPIForSearch(isLoading: Boolean){
        loadMoreHandler.removeCallbacksAndMessages(null)
        // Snapshot of the term this request was sent for, compared against the live searchTerm
        // when the response arrives.
        val requestTerm = searchTerm
        masterPartyModels.clear()
        masterPartyItemAdapter.notifyDataSetChanged()
        currentPage = PAGE_START
        startLimit = 0
        this.isLoading = false
        isLastPage = false
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startLimit", startLimit.toString())
        jsonObject.addProperty("endLimit", endLimit.toString())
        jsonObject.addProperty("searchTerm", searchTerm)
        ApiCallingHelper().callPostApi(context, WebLinks.getUrl("Ledgers"), jsonObject, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // Drops responses for a term that has since changed. Without this check, a slow
                // reply for "abc" could overwrite results for "abcd".
                if (requestTerm != searchTerm) return
                try {
                    // The list is cleared again so only this response's rows remain, even if
                    // another fetch appended rows while this one was pending.
                    masterPartyModels.clear()
                    masterPartyItemAdapter.notifyDataSetChanged()
                    this@FragmentMasterParty.isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val listArray = jsonObject.getJSONArray("ledgerDetails")
                    masterPartyItemAdapter.removeLoadingFooter()
                    for (i in 0 until listArray.length()) {
                        val object1 = listArray.getJSONObject(i)
                        val ischeckIn: Boolean
                        var punch_id = ""
                        val punchDetailsObj = object1.getJSONObject("punchDetails")
                        if (punchDetailsObj.length() == 0){
                            ischeckIn = true
                        } else {
                            val punchInDetailsObj = punchDetailsObj.getJSONObject("punchInDetails")
                            val punchOutDetailsObj = punchDetailsObj.getJSONObject("punchOutDetails")
                            punch_id = punchDetailsObj.getString("_id")
                            if (punchOutDetailsObj.length() == 0){
                                ischeckIn = false
                            } else {
                                ischeckIn = true
                            }
                        }
                        masterPartyModels.add(PartyItemModel(object1.getString("ledgerId"), object1.getString("ledgerName"), object1.getString("masterReservedName"), ischeckIn, punch_id,object1.getString("ledger_id")))
                    }
                    if (currentPage == PAGE_START) TOTAL_PAGES = jsonObject.getInt("totalCounts")
                    if (TOTAL_PAGES > masterPartyModels.size){
                        if (currentPage <= TOTAL_PAGES) masterPartyItemAdapter.addLoadingFooter() else {
                            isLastPage = true
                            masterPartyItemAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        masterPartyItemAdapter.removeLoadingFooter()
                    }
                    masterPartyItemAdapter.notifyDataSetChanged()
                    if (masterPartyModels.size == 0){
                        requireView().findViewById<TextView>(R.id.tvNoData)?.visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.GONE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvNoData)?.visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.VISIBLE
                    }
                } catch (e : Exception){
                    LogHelper.e(e.message)
                }
            }

            override fun onFailure(errorMessage: String) {
                isLastPage = true
                masterPartyItemAdapter.removeLoadingFooter()
                if (masterPartyModels.size == 0){
                    view?.findViewById<TextView>(R.id.tvNoData)?.visibility = View.VISIBLE
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.GONE
                } else {
                    view?.findViewById<TextView>(R.id.tvNoData)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.visibility = View.VISIBLE
                }
            }
        },isLoading)
    }

    /**
     * searchTerm is set before the call because callAPIForSearch snapshots it for the
     * stale-response check.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        masterPartyModels.clear()
        currentPage = PAGE_START
        startLimit = 0
        isLoading = false
        isLastPage = false
        // Submitting searches with the text as typed.
        searchTerm = query
        callAPIForSearch(false)
        return false
    }

    /**
     * An empty box reloads the unfiltered list. Texts of 3 or more characters search, and lengths
     * 1 and 2 send nothing, so the previous results stay on screen.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()){
            masterPartyModels.clear()
            currentPage = PAGE_START
            startLimit = 0
            isLoading = false
            isLastPage = false
            searchTerm = ""
            callAPIForSearch(false)
        }

        if (newText.length > 2) {
            masterPartyModels.clear()
            currentPage = PAGE_START
            startLimit = 0
            isLoading = false
            isLastPage = false
            searchTerm = newText
            callAPIForSearch(false)
        }
        return true
    }

    /**
     * Returns true when it consumed the back press by closing an open search. Returns false when
     * the caller should handle back itself.
     */
    fun onBackPressed(): Boolean {
        return if (requireView().findViewById<SearchingViewTwo>(R.id.searchingView).isSearchOpen){
            requireView().findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()
            true
        } else {
            false
        }
    }

    override fun onPause() {
        super.onPause()
    }

}
