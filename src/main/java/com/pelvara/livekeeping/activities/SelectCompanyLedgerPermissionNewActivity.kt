/*
 * Lets the user pick which ledgers one company's user permission covers, then saves that choice to
 * the server. The company is an entry in the shared ApplicationLoader.selectCompanyModels list,
 * found by the "position" extra; this screen both reads and rewrites that entry. onCreate wires
 * the views and calls callAPI, which clears the list and runs sendRequestItem; that request
 * repeats once with a larger limit when the server reports more ledgers than were asked for. Rows
 * are pre-checked from the entry's stored groupsOrLedgersModels, search filters the adapter
 * locally, and onClickSubmit stores the checked rows back into the entry before posting them.
 */
package com.pelvara.livekeeping.activities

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

import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.SelectCompanyLedgerPermissionAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.models.SelectCompanyLedgerGroupPermissionModel
import com.pelvara.livekeeping.models.SelectCompanyLedgerPermissionModel
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import org.json.JSONObject

class SelectCompanyLedgerPermissionNewActivity : AppCompatActivity(),
    SearchingViewTwo.OnQueryTextListener {

    /**
     * Index into ApplicationLoader.selectCompanyModels for the company being edited; stays 0 when
     * the intent carries no "position" extra.
     */
    private var companyPosition = 0
    private lateinit var selectCompanyLedgerPermissionAdapter: SelectCompanyLedgerPermissionAdapter
    /**
     * Backing list shared with the adapter by reference, so changes here show after
     * notifyDataSetChanged.
     */
    private var selectCompanyLedgerPermissionModels: ArrayList<SelectCompanyLedgerPermissionModel> = ArrayList()
    /**
     * Only ever assigned the empty string, so the server is never sent a search filter; typed
     * searches are handled by the adapter's filter instead.
     */
    private var searchTerm = ""
    /**
     * Upper bound of the ledger request; it grows to the server's totalCounts and is never reset
     * while the activity lives.
     */
    private var endLimit = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_company)

        val ivRight = findViewById<ImageView>(R.id.ivRight)
        ivRight.setImageResource(R.drawable.ic_action_search)
        findViewById<AutoResizeTextView>(R.id.tvTitle)?.text = resources.getString(R.string.str_select_ledger)
        val llLeft = findViewById<LinearLayout>(R.id.llLeft)
        llLeft.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        val llRight = findViewById<LinearLayout>(R.id.llRight)
        llRight.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The search bar stays hidden at startup (see setOpenSearchStartup below) and
                // opens only from this button.
                findViewById<SearchingViewTwo>(R.id.searchingView).showSearch(true)
            }
        })

        if (intent.hasExtra("position"))
            companyPosition = intent.getIntExtra("position", 0)

        val searchingView = findViewById<SearchingViewTwo>(R.id.searchingView)
        searchingView.setBackground(resources.getDrawable(R.drawable.rectangle_theme_background))
        findViewById<SearchingViewTwo>(R.id.searchingView).setOnQueryTextListener(this)
        findViewById<SearchingViewTwo>(R.id.searchingView).setOpenSearchStartup(false)

        selectCompanyLedgerPermissionAdapter =
            SelectCompanyLedgerPermissionAdapter(this, selectCompanyLedgerPermissionModels)

        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        val itemDecoration = DividerItemDecoration(this,
            RecyclerView.VERTICAL)
        itemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = selectCompanyLedgerPermissionAdapter

        // Runs after the adapter is attached, so the notifyDataSetChanged in the response reaches
        // the RecyclerView.
        callAPI()

        findViewById<Button>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSubmit()
            }
        })

    }

    /**
     * Stops with a toast when nothing is checked; otherwise it writes the selection into the
     * shared company entry and builds the request body from that entry rather than from the
     * adapter.
     */
    private fun onClickSubmit() {

        if(!selectCompanyLedgerPermissionAdapter.isSelected())
        {
            ToastHelper.displayInfo(R.string.str_select_ledger_group)
            return
        }

        // When every row is checked, only the flag is set and the entry's stored
        // groupsOrLedgersModels are left untouched; the body then carries an empty ledgerGroups
        // array.
        if (selectCompanyLedgerPermissionAdapter.isSelectedAllData()) {
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers=
                true
        } else {
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers=
                false

            // Replaces the stored list with the checked rows, which is also what the next
            // sendRequestItem uses to pre-check rows.
            ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels =
                selectCompanyLedgerPermissionAdapter.getCheckData()
        }

        val jsonData = JsonObject().apply {
            addProperty("permission_id", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].permissionId)
            addProperty("companyId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId)
            addProperty("userId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].userId)
            addProperty("mainUserId", LoginHelper.getInstance().userData.userId)
            addProperty("isAllGroupsOrLedgers", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers)


            val jsonArray = JsonArray()
            // For example, with two checked ledgers the array holds two objects, each with that
            // ledger's itemId as "guid", isAllLedgers true and an empty "ledgers" array.
            if(!ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers) {
                for (i in 0 until ApplicationLoader.getInstance()
                    .selectCompanyModels[companyPosition].groupsOrLedgersModels.size) {
                    val jsonObject1 = JsonObject()
                    jsonObject1.addProperty(
                        "guid",
                        ApplicationLoader.getInstance()
                            .selectCompanyModels[companyPosition].groupsOrLedgersModels[i].itemId
                    )
                    jsonObject1.addProperty("isAllLedgers", true)
                    jsonObject1.add("ledgers", JsonArray())
                    jsonArray.add(jsonObject1)
                }
            }
            add("ledgerGroups", jsonArray)
        }

        // Writes the full request body to the error log.
        LogHelper.e(jsonData.toString())

        ApiCallingHelper().callPostApi(
            this, WebLinks.getUrl("UserPermissions/updateLedgerGroupAndLedgerWisePermissions"), jsonData,
            object : ApiCallingInterface {
                // On success the screen goes back; failures only show the server message and keep
                // the selection already written to the shared entry.
                override fun onSuccess(response: String, message: String) {
                    onBackPressed()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }

            })

    }


    /**
     * Clearing first matters because sendRequestItem calls back into this method when it widens
     * endLimit; without the clear the first response's rows would be duplicated.
     */
    private fun callAPI() {

        selectCompanyLedgerPermissionModels.clear()
        searchTerm = ""
        sendRequestItem()
    }


    private fun sendRequestItem() {

        val jsonData =  JsonObject()

        jsonData.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        jsonData.addProperty("companyId", ApplicationLoader.getInstance().selectCompanyModels[companyPosition].companyId)
        jsonData.addProperty("searchTerm", searchTerm)
        // The first 100 ledgers are requested. When the server counts more, the response below
        // asks again with endLimit widened to that count, so every ledger is loaded.
        jsonData.addProperty("startLimit", 0)
        jsonData.addProperty("endLimit", endLimit)

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("UserPermissions/getLedgers"),jsonData,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        // optInt gives 0 when totalCounts is missing, so no refetch happens.
                        // Example: with endLimit 100 and totalCounts 250, endLimit becomes 250 and
                        // the list is refetched; the second reply gives 250 > 250 false and builds
                        // the rows.
                        if (jsonObject.optInt("totalCounts") > endLimit) {
                            endLimit = jsonObject.optInt("totalCounts")
                            callAPI()
                            return
                        }

                        // First row is the "select all ledger groups" entry
                        if(ApplicationLoader.getInstance().selectCompanyModels[companyPosition].isAllGroupsOrLedgers)
                            selectCompanyLedgerPermissionModels.add(
                                SelectCompanyLedgerPermissionModel(
                                    "0",
                                    resources.getString(R.string.str_select_all_ledger_groups),
                                    true
                                )
                            )
                        else
                            selectCompanyLedgerPermissionModels.add(
                                SelectCompanyLedgerPermissionModel(
                                    "0",
                                    resources.getString(R.string.str_select_all_ledger_groups),
                                    false
                                )
                            )

                        val jsonArrayDashBoardDetails =
                            jsonObject.getJSONArray("ledgerDetails")
                        for (i in 0 until jsonArrayDashBoardDetails.length()) {
                            val stockGroupModel = SelectCompanyLedgerPermissionModel(
                                JsonHelper.getString(jsonArrayDashBoardDetails.getJSONObject(i), "guid"),
                                JsonHelper.getString(jsonArrayDashBoardDetails.getJSONObject(i), "ledgerName")
                            )

                            // A ledger starts checked when its parentGuid (a saved group) or its
                            // own guid (a ledger saved on this screen) matches the itemId of any
                            // stored entry.
                            for(i1 in 0 until ApplicationLoader.getInstance().selectCompanyModels[companyPosition].groupsOrLedgersModels
                                .size)
                                // Both checks run against every stored entry, so a match on any
                                // one of them marks the row; none of them clears it.
                                if(JsonHelper.getString(jsonArrayDashBoardDetails.getJSONObject(i), "parentGuid") ==
                                    ApplicationLoader.getInstance()
                                        .selectCompanyModels[companyPosition].groupsOrLedgersModels[i1].itemId
                                    || stockGroupModel.itemId == ApplicationLoader.getInstance()
                                        .selectCompanyModels[companyPosition].groupsOrLedgersModels[i1].itemId)
                                    stockGroupModel.isChecked = true


                            selectCompanyLedgerPermissionModels.add(
                                stockGroupModel
                            )

                        }
                        // The adapter is notified once after all rows, including the leading
                        // select-all row, are in the list.
                        selectCompanyLedgerPermissionAdapter.notifyDataSetChanged()

                        // Tested on the server array, not the list, because the list always holds
                        // the select-all row even when no ledgers arrive.
                        if (jsonArrayDashBoardDetails.length() == 0) {
                            findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        }
                    } catch (ignore: Exception) {
                        LogHelper.e(ignore.message)
                    }

                }

                override fun onFailure(errorMessage: String) {
                    // callAPI clears the list before each request, so a failed request usually
                    // leaves it empty and shows the no-data text.
                    if (selectCompanyLedgerPermissionModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE

                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

            })

    }



    /**
     * Filters the rows already loaded through the adapter's filter; no new request is sent.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        selectCompanyLedgerPermissionAdapter.getFilter().filter(newText)
      return true
    }

    /**
     * Returning false leaves submit handling to SearchingViewTwo; filtering already happens on
     * each text change.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Both the toolbar back arrow and a successful save go through here, so an open search bar is
     * closed first and the activity finishes only on a later back press.
     */
    override fun onBackPressed() {
        if (findViewById<SearchingViewTwo>(R.id.searchingView).isSearchOpen) {
            findViewById<SearchingViewTwo>(R.id.searchingView).closeSearch()
        } else
            super.onBackPressed()
    }
}
