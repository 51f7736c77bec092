/*
 * Lets the user pick one of the server's PDF invoice templates for the logged-in company and save
 * that choice. On creation it sets up the toolbar, search view and list, then asks the server for
 * the current template configuration. That answer, or an empty id on failure, is passed to the
 * request that fetches every template, fills the shared list and preselects the match. position1
 * holds the chosen index, which the Save button reads before posting the update, and search text
 * filters the adapter's rows.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.PdfTemplateAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.PdfTemplateModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_configuration_pdf_template.*

import org.json.JSONObject

class ConfigurationPdfTemplateActivity : AppCompatActivity(), OnItemClickListener,
    SearchingViewTwo.OnQueryTextListener {
    /**
     * The same list instance is given to PdfTemplateAdapter in onCreate and is cleared and
     * refilled in place by callGetAllPdfTemplate, which then notifies the adapter.
     */
    private var pdfTemplateModels = ArrayList<PdfTemplateModel>()
    private lateinit var pdfTemplateAdapter: PdfTemplateAdapter
    /**
     * Index into pdfTemplateModels of the chosen template, or -1 when none is chosen, in which
     * case Save shows a prompt instead of posting; set by a row tap or by preselection.
     */
    var position1 = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_pdf_template)

        ivRight.setImageResource(R.drawable.ic_action_search)
        llRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                searchingView.showSearch(true)
            }
        })
        // The left toolbar button goes through onBackPressed, so an open search is closed before
        // the screen is.
        llLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        tvTitle.text = resources.getString(R.string.str_select_invoice_template)

        searchingView.background =
            resources.getDrawable(R.drawable.rectangle_theme_background)
        searchingView.setOnQueryTextListener(this)

        // The search bar starts hidden and is shown only from the right toolbar button.
        searchingView.setOpenSearchStartup(false)

        // The activity is both the context and the click listener, so row taps arrive in
        // onItemClick.
        pdfTemplateAdapter = PdfTemplateAdapter(
            this, pdfTemplateModels,
            this
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(
            this, DividerItemDecoration.VERTICAL
        )
        itemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = pdfTemplateAdapter
        btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Guards changeformat, which indexes pdfTemplateModels with position1 and needs a
                // real index.
                if (position1 == -1) {
                    ToastHelper.displayDialog(
                        this@ConfigurationPdfTemplateActivity,
                        R.string.str_please_select_any_invoice_template
                    )
                } else {
                    changeformat()
                }
            }
        })
        // Starts the load chain: current configuration first, then the full template list.
        callGetPdfTemplate()
    }

    override fun onItemClick(position: Int) {
        position1 = position
        // Save becomes usable once any row has been picked.
        btnSave.isEnabled = true
    }

    /**
     * Sends the user id, both company id fields from LoginHelper and the chosen template's id; the
     * outcome is only shown as a toast and the local list is left unchanged.
     */
    fun changeformat() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        jsonObject.addProperty("pdfTemplate", pdfTemplateModels[position1].id)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Configuration/updatePdfTemplateConfigurations"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    ToastHelper.displayInfo(message)
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            }
        )
    }

    /**
     * The list is emptied before the request, so if the request fails the screen shows the no-data
     * view rather than stale rows.
     */
    private fun callGetAllPdfTemplate(selectedId: String) {
        pdfTemplateModels.clear()
        val jsonObject = JsonObject()
        // Text filtering is done locally through the adapter's filter, not through this request.
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Configuration/getAllPdfTemplates"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // org.json's getJSONObject and getJSONArray throw when a key is missing, so
                    // the response must contain data.templates.
                    val data = JSONObject(response).getJSONObject("data")
                    val jsonArray = data.getJSONArray("templates")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray[i] as JSONObject
                        val model = PdfTemplateModel(
                            jsonObject.getString("_id"),
                            jsonObject.getString("name")
                        )
                        // Preselect the template currently configured for the company
                        if (model.id == selectedId) {
                            model.isChecked = true
                            // i matches the list index because the list was cleared and models are
                            // appended in response order; for example, if the third template has
                            // selectedId, it is checked and position1 becomes 2.
                            position1 = i
                        }
                        pdfTemplateModels.add(model)
                    }

                    pdfTemplateAdapter.notifyDataSetChanged()
                    // Switches between the list and the no-data text depending on whether any
                    // template arrived.
                    if (pdfTemplateModels.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // Refreshes the adapter so the list it was cleared to is redrawn before the
                    // no-data view is shown.
                    pdfTemplateAdapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
            }
        )
    }

    private fun callGetPdfTemplate() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("company_id", LoginHelper.getInstance().userData.company_id)
        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Configuration/getPdfTemplateConfigurations"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val data = JSONObject(response).getJSONObject("data")
                    val configurationDetails = data.getJSONObject("configurationDetails")
                    val mobileAppConfigurations = configurationDetails.getJSONObject(
                        "mobileAppConfigurations"
                    )
                    // Gives the id of the template currently configured in the company's mobile
                    // app settings.
                    val pdfTemplateId = JsonHelper.getString(
                        mobileAppConfigurations,
                        "pdfTemplate"
                    )
                    // The full list is requested only after this id is known, so the matching row
                    // can be preselected.
                    callGetAllPdfTemplate(pdfTemplateId)
                }

                override fun onFailure(errorMessage: String) {
                    // A failed configuration read still loads the list, just without a preselected
                    // row.
                    callGetAllPdfTemplate("")
                }
            }
        )
    }

    /**
     * Submitting adds nothing here, because the rows are already filtered on every text change.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Filters the adapter's rows on each keystroke.
        pdfTemplateAdapter.getFilter().filter(newText)
        return true
    }

    override fun onBackPressed() {
        // Back first closes an open search, and only a second back ends the activity through
        // Utility.killActivity.
        if (searchingView.isSearchOpen) {
            searchingView.closeSearch()
        } else {
            Utility.killActivity(this)
        }
    }
}
