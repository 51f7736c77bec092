/*
 * Shows a titled list of report rows. The title comes from the "expenseName" extra. onCreate sets
 * up the toolbar and binds TopReportDetailItemAdapter to the activity's own topReportDetailModel
 * list, then calls setData to fill that list and notify the adapter. Because the adapter reads
 * rows straight from this list, every change must be made in place and followed by a notify call.
 * Tapping a row starts this same activity again, with that row's reportName as the new title.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.adapters.TopReportDetailItemAdapter
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.TopReportModel
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonObject

import org.json.JSONObject

class TopReportDetailActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * Read once in onCreate from the "expenseName" extra; null when the extra is absent.
     */
    private var reportName:String? = null
    private var isLoading = false
    private var isLastPage = false
    private var totalPages: Int = 0
    private var currentPage = PAGE_START
    private var searchTerm = ""
    private var startLimit = 0
    private val endLimit = 15
    /**
     * Shared by reference with topReportDetailItemAdapter, so it is only cleared and refilled in
     * place, never replaced; a new list object would not reach the adapter.
     */
    private var topReportDetailModel = ArrayList<TopReportModel>()

    /**
     * Created in onCreate before setData runs, because setData notifies it.
     */
    private lateinit var topReportDetailItemAdapter:TopReportDetailItemAdapter

    companion object {
        private const val PAGE_START = 1
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top_report_detail)

        // A null name leaves the title text empty.
        reportName = intent.getStringExtra("expenseName")

        //find title by its id
        findViewById<TextView>(R.id.tvTitle)?.text = reportName


        findViewById<LinearLayout>(R.id.llLeftOne).setOnClickListener {
            onBackPressed()
        }

        // The first right-hand action is hidden. The second right-hand icon only gets a calendar
        // image here; no click handler is attached to it in this class.
        findViewById<LinearLayout>(R.id.llRightOne).visibility = View.GONE
        findViewById<ImageView>(R.id.ivRightTwo).apply {
            setImageResource(R.drawable.ic_action_calendar)
        }

        topReportDetailItemAdapter = TopReportDetailItemAdapter(this@TopReportDetailActivity, topReportDetailModel, this)

        val linearLayoutManager = LinearLayoutManager(this)
        // The same RecyclerView is looked up again for each setting below; all of these calls
        // configure one view.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

        // The divider follows the layout manager's orientation, so it is drawn between the
        // vertical rows.
        val mDividerItemDecoration = DividerItemDecoration(this, linearLayoutManager.orientation)
        mDividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.list_bar))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(mDividerItemDecoration)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = topReportDetailItemAdapter

        // Runs after the adapter is attached, because setData calls notifyDataSetChanged on it.
        setData()
    }

    // fills the list with fixed sample rows
    fun setData() {
        // Clearing first means a repeated call leaves exactly these two rows instead of adding two
        // more.
        topReportDetailModel.clear()
        topReportDetailModel.add(TopReportModel("0","48","18 Jan 19","1,81,922"))
        topReportDetailModel.add(TopReportModel("0","47","17 Jan 19","1,86,972"))
        // Needed because the rows were added to the shared list directly, not through the adapter.
        topReportDetailItemAdapter.notifyDataSetChanged()
    }

    /**
     * position indexes topReportDetailModel directly. The new instance reads the passed reportName
     * back as its "expenseName" title, so screens can stack one per tap.
     */
    override fun onItemClick(position: Int) {
        Utility.callActivity(this@TopReportDetailActivity,TopReportDetailActivity::class.java,"expenseName",topReportDetailModel[position].reportName)
    }


    private fun sendRequestExpense(showLoading:Boolean) {
        topReportDetailModel.clear()
        val paramsObject = JsonObject()
        paramsObject.addProperty("userId", LoginHelper.getInstance().userData.mainUserId)
        paramsObject.addProperty("startLimit", startLimit.toString())
        paramsObject.addProperty("endLimit", endLimit.toString())
        paramsObject.addProperty("searchTerm", searchTerm)
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callPostApi(this@TopReportDetailActivity, WebLinks.getUrl("Company/getCompanyList"), paramsObject, object :
            ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    isLoading = false
                    val jsonObject = JSONObject(response).getJSONObject("data")
                    val companyDetailsList = jsonObject.getJSONArray("companyDetails")
                    val companyListLength = companyDetailsList.length()
                    for (itemIndex in 0 until companyListLength) {
                        topReportDetailModel.add(TopReportModel(
                            companyDetailsList.getJSONObject(itemIndex).getString("companyId"),
                            companyDetailsList.getJSONObject(itemIndex).getString("companyId"),
                            companyDetailsList.getJSONObject(itemIndex).getString("companyId"),
                            companyDetailsList.getJSONObject(itemIndex).getString("companyName")
                          ))
                    }
                    if (currentPage == PAGE_START)
                        totalPages = jsonObject.getInt("totalCounts")
                    if (totalPages > topReportDetailModel.size) {
                        if (currentPage <= totalPages) { topReportDetailItemAdapter.addLoadingFooter()}
                        else {
                            isLastPage = true
                            topReportDetailItemAdapter.removeLoadingFooter()
                        }
                    } else {
                        isLastPage = true
                        topReportDetailItemAdapter.removeLoadingFooter()
                    }
                    topReportDetailItemAdapter.notifyDataSetChanged()
                    if (topReportDetailModel.size == 0) {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    }
                } catch (exception: Exception) {
                    LogHelper.e(exception.message)
                }
            }
            override fun onFailure(errorMessage: String) {
                isLastPage = true
                topReportDetailItemAdapter.removeLoadingFooter()
                if (topReportDetailModel.size == 0) {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }
            }
        }, showLoading)
    }
}
