/*
 * Lets the user pick one or more ledgers of a company and returns the chosen IDs to the calling
 * activity. onCreate reads the company ID and any preselected ledger IDs from the intent, wires
 * the toolbar, search view and list, and starts a request. The response fills the list shared with
 * SelectLedgerItemAdapter: a "select all" row comes first, then one row per ledger, checked when
 * its ID was preselected. Typing in the search view filters that loaded list through the adapter's
 * filter, with no new request. Submit hands the adapter's selected IDs back with RESULT_OK.
 */
package com.pelvara.livekeeping.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SelectLedgerItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.models.SelectItemModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject

import org.json.JSONObject

class SelectLedgerActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {
    /**
     * Ledger IDs chosen earlier by the caller; a fetched ledger starts checked only when its ID is
     * in this list.
     */
    private var ledgerIds: List<String> = emptyList()
    private lateinit var ledgerItemAdapter: SelectLedgerItemAdapter
    /**
     * callAPI always resets this to empty, so the request asks for every ledger and search text is
     * never sent to the server.
     */
    private var searchTerm = ""
    var companyId: String? = ""
    /**
     * This is the list given to the adapter at construction; onSuccess appends to it and then
     * calls notifyDataSetChanged.
     */
    private var ledgerItemModels: ArrayList<SelectItemModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company)
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_search)

        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text =
            resources.getString(R.string.str_select_ledger)

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            this.onBackPressed()
        }

        findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            findViewById<SearchingViewTwo>(R.id.searchingView).showSearch(true)
        }
        // Null when the caller passed no "companyId" extra, and it is then sent as-is in the
        // request.
        companyId = intent.getStringExtra("companyId")
        if (intent.hasExtra("ledgers")) {
            val dataIds = intent.getStringExtra("ledgers")!!
            if (dataIds.isNotEmpty()) {
                // Example: " 12, 15" becomes ["12", "15"] after trimming. An empty extra leaves
                // ledgerIds empty, so no row starts checked.
                ledgerIds = dataIds.split(",").map { it.trim() }
            }
        }

        findViewById<SearchingViewTwo>(R.id.searchingView).background = resources.getDrawable(R.drawable.rectangle_theme_background)

        findViewById<SearchingViewTwo>(R.id.searchingView).setOnQueryTextListener(this)
        findViewById<SearchingViewTwo>(R.id.searchingView).setOpenSearchStartup(false)

        ledgerItemAdapter = SelectLedgerItemAdapter(this, ledgerItemModels)
        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager
        val itemDecor = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        itemDecor.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecor)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = ledgerItemAdapter

        callAPI()
        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // With nothing selected, the toast shows the "select ledger" string and the screen
            // stays open.
            if (ledgerItemAdapter.checkData.size == 0) {
                ToastHelper.displayInfo(resources.getString(R.string.str_select_ledger))
            } else {
                val intent1 = Intent()
                // The IDs go back under the "id" extra in whatever form getSelectedIds returns.
                intent1.putExtra("id", ledgerItemAdapter.getSelectedIds())
                setResult(RESULT_OK, intent1)
                Utility.killActivity(this)
            }
        }
        for (i in 0..4) {
            if (i == 2) continue
            LogHelper.e("" + i)
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Each change of text filters the rows already loaded; returning true marks the change as
     * handled.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        ledgerItemAdapter.filter.filter(newText)
        return true
    }

    /**
     * Back first closes an open search view; only a second press leaves the screen.
     */
    override fun onBackPressed() {
        if (findViewById<SearchingViewTwo>(R.id.searchingView).isSearchOpen) {
            findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Clearing first stops a new response from being appended after older rows, including a second
     * "select all" row.
     */
    private fun callAPI() {
        ledgerItemModels.clear()
        searchTerm = ""
        sendRequestItem()
    }

    private fun sendRequestItem() {
        val param = JsonObject()
        // Reads the logged-in user's ID from LoginHelper, so a user must be logged in before this
        // request is built.
        param.addProperty("userId", LoginHelper.getInstance().userData.userId)
        param.addProperty("companyId", companyId)
        param.addProperty("searchTerm", searchTerm)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Ledgers/ledgersOwenerWiseWithoutPagination"), param,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val responseObject = JSONObject(response)
                        // If "data" or "ledgerDetails" is missing, the JSONException is caught
                        // below and only logged, and the adapter is not notified.
                        val dataObj = responseObject.getJSONObject("data")
                        // "0" is the "select all" entry shown first
                        ledgerItemModels.add(
                            SelectItemModel(
                                "0",
                                this@SelectLedgerActivity.resources.getString(R.string.str_select_all_ledger)
                            )
                        )
                        val itemDataArray = dataObj.getJSONArray("ledgerDetails")
                        for (i in 0 until itemDataArray.length()) {
                            val model = SelectItemModel(
                                itemDataArray.getJSONObject(i).getString("ledgerId"),
                                itemDataArray.getJSONObject(i).getString("ledgerName")
                            )
                            // Matching is exact string equality, so "15" selects the ledger whose
                            // ledgerId is "15" but not "015".
                            model.isChecked = ledgerIds.contains(model.itemId)
                            ledgerItemModels.add(model)
                        }
                        ledgerItemAdapter.notifyDataSetChanged()

                        // The server count decides this, not the list size, because the list
                        // always holds the "select all" row: with 0 ledgers the list has 1 row but
                        // the no-data text shows.
                        if (itemDataArray.length() == 0) {
                            findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // Here the list size decides, so a failure right after callAPI's clear (size
                    // 0) shows the no-data text.
                    if (ledgerItemModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }
            },
        )
    }
}
