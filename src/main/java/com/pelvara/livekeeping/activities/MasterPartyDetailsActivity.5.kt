package com.pelvara.livekeeping.activities

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.PartyDetailsSummaryModel
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.Locale

/**
 * Screen that loads one party ledger's summary for the selected date range and shows it as a
 * sorted list. When the list is empty it shows a no-data message instead.
 */
class MasterPartyDetailsActivity : AppCompatActivity(), SearchingViewTwo.OnQueryTextListener {
    companion object {
        var screenStatus = 0
    }

    private var partyDetailsSummaryModels = ArrayList<PartyDetailsSummaryModel>()
    private var partyLedgerName = ""
    private var startDate: String? = null
    private var endDate: String? = null


    //Call Summary
    @SuppressLint("NotifyDataSetChanged")
    private fun callSummary() {
        // The request body carries the company, the ledger name and both dates. Gson turns a null
        // startDate or endDate into JSON null rather than dropping the key.
        val jsonObject: com.google.gson.JsonObject = JsonObject()
        jsonObject.addProperty("companyId", LoginHelper.instance.userData.companyId)
        jsonObject.addProperty("partyLedgerName", partyLedgerName)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        ApiCallingHelper().callPostApi(
            this@MasterPartyDetailsActivity,
            WebLinks.getUrl("LedgerDetails/getLedgerSummary"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // org.json throws JSONException if "data" is missing or a row lacks "name",
                    // "last" or "total". Any rows added before the bad one stay in the list.
                    val jsonObject1 = JSONObject(response)
                    val jsonObject2 = jsonObject1.getJSONObject("data")
                    // Without a "summary" array nothing is added or sorted. The adapter refresh
                    // and the empty check below still run against whatever the list already holds.
                    if (jsonObject2.has("summary")) {
                        val jsonArray: JSONArray = jsonObject2.getJSONArray("summary")
                        for (i in 0 until jsonArray.length()) {
                            val itemName = jsonArray.getJSONObject(i).getString("name")
                            val itemLast = jsonArray.getJSONObject(i).getString("last")
                            val itemTotal = jsonArray.getJSONObject(i).getString("total")
                            // Admins see every row the server returns, whatever its name. Other
                            // users see only the seven known types they have read permission for.
                            if (ApplicationLoader.getInstance().admin) {
                                // The admin row starts with the payment icon, so a name that
                                // matches none of the checks below keeps that icon.
                                val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                    "0",
                                    itemName,
                                    itemLast,
                                    itemTotal,
                                    R.drawable.ic_payment
                                )
                                // Names are matched without regard to case, so "SALES" and "sales"
                                // both get the sales icon. Credit Note and Debit Note share the
                                // payment icon, and Journal reuses the sales icon.
                                if (partyDetailsSummaryModel.name.lowercase(Locale.getDefault()) == "Sales".lowercase(
                                        Locale.getDefault()
                                    )
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_sales
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Purchase".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_purchase
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Receipt".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_receipt
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Payment".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_payment
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Credit Note".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_payment
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Debit Note".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_payment
                                } else if (partyDetailsSummaryModel.name.lowercase(
                                        Locale.getDefault()
                                    ) == "Journal".lowercase(Locale.getDefault())
                                ) {
                                    partyDetailsSummaryModel.image = R.drawable.ic_sales
                                }
                                partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                            } else {
                                // Each branch needs both the matching read flag and the exact
                                // name. A row failing every branch is dropped silently, e.g. a
                                // "Sales" row when readSales is false, or any unrecognised name.
                                if (ApplicationLoader.getInstance().readSales && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Sales".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_sales
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readReceipt && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Receipt".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_receipt
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readPayment && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Payment".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_payment
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readPurchase && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Purchase".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_purchase
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readCreditNote && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Credit Note".lowercase(Locale.getDefault())
                                ) {
                                    // Credit Note rows use the payment icon, as in the admin
                                    // branch.
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_payment
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readDebitNote && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Debit Note".lowercase(Locale.getDefault())
                                ) {
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_payment
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                } else if (ApplicationLoader.getInstance().readJournal && itemName.lowercase(
                                        Locale.getDefault()
                                    ) == "Journal".lowercase(Locale.getDefault())
                                ) {
                                    // Journal rows use the sales icon, as in the admin branch.
                                    val partyDetailsSummaryModel = PartyDetailsSummaryModel(
                                        "0",
                                        itemName,
                                        itemLast,
                                        itemTotal,
                                        R.drawable.ic_sales
                                    )
                                    partyDetailsSummaryModels.add(partyDetailsSummaryModel)
                                }
                            }
                        }
                        // Order the summary rows by name
                        Collections.sort(partyDetailsSummaryModels) { first, second ->
                            first.name.compareTo(second.name)
                        }
                    }
                    // This runs after the whole loop and the sort, so the adapter sees the final
                    // ordered list in one refresh.
                    partyDetailSummaryAdapter.notifyDataSetChanged()
                    // Visibility follows the list size after filtering. A response with rows that
                    // all fail the permission checks shows the no-data message.
                    if (partyDetailsSummaryModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewSummary).visibility =
                            View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewSummary).visibility =
                            View.VISIBLE
                    }
                }

                // On failure the list is left untouched but the no-data message is always shown
                // and the list view hidden, even if rows from an earlier load are still held.
                override fun onFailure(errorMessage: String) {
                    partyDetailSummaryAdapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewSummary).visibility =
                        View.GONE
                }
            })
    }

}
