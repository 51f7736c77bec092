/*
 * Fetches a month-grouped sales or purchase summary from the dashboard API and draws it as a bar
 * chart, with a button that switches to a pie chart of the same rows. onCreate reads the date
 * range from ApplicationLoader and the voucher settings from intent extras, then sends the
 * request. onSuccess parses the response into salesModels and draws the bar chart. Both chart
 * builders read salesModels only, so a toggle before the response arrives draws an empty chart,
 * and every toggle rebuilds the chosen chart from scratch.
 */
package com.pelvara.livekeeping.activities

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.JsonHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.models.SalesModel
import com.pelvara.livekeeping.utils.Utility
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.MPPointF
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_view_graph.*
import org.json.JSONArray
import org.json.JSONObject
import java.util.Random

class ViewGraphSalesPurchaseActivity : AppCompatActivity() {
    /**
     * voucherType, vouchersType and groupByAmount come straight from intent extras and are sent
     * unchanged in the request body; only vouchersType also steers the title, the note type and
     * the response key.
     */
    private var voucherType: String? = null
    private var vouchersType: String? = null
    /**
     * Holds one row per response item and is the only data source for both charts; a row's index
     * is its bar's x position. The list is only appended to, so each request adds rows after any
     * already present.
     */
    private var salesModels = ArrayList<SalesModel>()
    private var groupByAmount: String? = null

    /**
     * Copied from ApplicationLoader in onCreate before the request is built, because the request
     * body reads them; searchTerm is not changed anywhere in this class.
     */
    private var startDate = ""
    private var endDate = ""
    private var searchTerm = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_graph)

        setSupportActionBar(toolbar)
        tvTitle.setText(R.string.str_sales_graph)
        // INVISIBLE hides the right toolbar area but keeps its layout space, unlike GONE.
        llRight.visibility = View.INVISIBLE

        llLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        startDate = ApplicationLoader.getInstance().startDate
        endDate = ApplicationLoader.getInstance().endDate

        groupByAmount = intent.getStringExtra("groupByAmount")
        vouchersType = intent.getStringExtra("vouchersType")
        voucherType = intent.getStringExtra("voucherType")

        // Any value other than exactly "Sales", including a missing extra (null), is treated as
        // purchase here, in the request and in the response parsing.
        if (vouchersType == "Sales") {
            tvTitle.setText(R.string.str_sales_graph)
        } else {
            tvTitle.setText(R.string.str_purchase_graph)
        }

        // The request is sent before the toggle listener is attached; the bar chart appears only
        // once the response is parsed.
        sendRequestFetchSalesPurchase()

        tvToggleGraph.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The button label names the chart a tap switches to. When it reads the pie-graph
                // text, the pie is shown and the label flips to the bar-graph text; any other
                // label shows the bar chart and flips it back.
                if (tvToggleGraph.text == resources.getString(R.string.str_pie_graph)) {
                    tvToggleGraph.setText(R.string.str_bar_graph)
                    barChart.visibility = View.GONE
                    pieChart.visibility = View.VISIBLE
                    pieChart()
                } else {
                    tvToggleGraph.setText(R.string.str_pie_graph)
                    pieChart.visibility = View.GONE
                    barChart.visibility = View.VISIBLE
                    barChart()
                }
            }
        })
    }

    /**
     * Builds the body for the first page of results (startLimit 0, endLimit 15). groupBy is sent
     * as the resource string, so a translated str_month changes the value the server receives.
     */
    private fun sendRequestFetchSalesPurchase() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().userData.companyId)
        jsonObject.addProperty("startDate", startDate)
        jsonObject.addProperty("endDate", endDate)
        jsonObject.addProperty("searchTerm", searchTerm)
        jsonObject.addProperty("startLimit", 0)
        jsonObject.addProperty("endLimit", 15)
        jsonObject.addProperty("groupBy", resources.getString(R.string.str_month))

        val jsonArray = JsonArray()
        // Pairs the main voucher type with its note type, so "Sales" sends ["Sales", "Credit
        // Note"] and any other value sends [that value, "Debit Note"].
        jsonArray.add(vouchersType)

        if (vouchersType == "Sales") {
            jsonArray.add("Credit Note")
        } else { //Purchase
            jsonArray.add("Debit Note")
        }

        jsonObject.add("vouchersType", jsonArray)
        jsonObject.addProperty("voucherType", voucherType)
        jsonObject.addProperty("groupByAmount", groupByAmount)
        jsonObject.addProperty("ledgerGroup", "")

        ApiCallingHelper().callPostApi(
            this,
            WebLinks.getUrl("Dashboard/purchaseOrSalesWiseSummary"),
            jsonObject,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // The response must hold a "data" object with an array under "Sales" or
                    // "Purchase", chosen by the same rule as the title; org.json throws
                    // JSONException when either key is absent.
                    val jsonArrayData =
                        JSONObject(response).getJSONObject("data")

                    val jsonArrayQuotations: JSONArray =
                        if (vouchersType.equals("Sales")) {
                            jsonArrayData.getJSONArray("Sales")
                        } else {
                            jsonArrayData.getJSONArray("Purchase")
                        }

                    for (i in 0 until jsonArrayQuotations.length()) {
                        // Each element is cast to JSONObject, so every array item is expected to
                        // be an object.
                        val salesPurchaseJSONObject = jsonArrayQuotations[i] as JSONObject
                        // Name and totalAmount go in at the third and fourth positions; the charts
                        // later read the model's name and amount. The remaining positions start as
                        // "0" or blank and are overwritten below only when the response carries
                        // the key.
                        val qtnModel = SalesModel(
                            "0",
                            "",
                            JsonHelper.getString(salesPurchaseJSONObject, "name"),
                            JsonHelper.getString(salesPurchaseJSONObject, "totalAmount"),
                            "", ""
                        )
                        if (salesPurchaseJSONObject.has("invoiceId")) {
                            qtnModel.id =
                                JsonHelper.getString(salesPurchaseJSONObject, "invoiceId")
                        }

                        if (salesPurchaseJSONObject.has("totalQty")) {
                            qtnModel.qty =
                                JsonHelper.getString(salesPurchaseJSONObject, "totalQty")
                        }

                        if (salesPurchaseJSONObject.has("date")) {
                            qtnModel.date =
                                JsonHelper.getString(salesPurchaseJSONObject, "date")
                        }

                        salesModels.add(qtnModel)
                    }

                    // Drawn once after every row is added, so the bar chart is the first view
                    // whatever the toggle label says.
                    barChart()
                }

                // Failure is only logged; salesModels stays as it was and no chart is drawn.
                override fun onFailure(errorMessage: String) {
                    LogHelper.e(errorMessage)
                }
            })
    }


    /**
     * Produces one slice per row, in list order, labelled with the row name. amount is parsed with
     * toFloat, so "1200.50" becomes 1200.5f and non-numeric text throws NumberFormatException; the
     * parsed value then goes through Utility.getAbsoluteValue.
     */
    private fun convertPieChartData(): ArrayList<PieEntry> {
        val pieEntries = ArrayList<PieEntry>()
        val size: Int = salesModels.size
        for (i in 0 until size) {
            val amountValue = Utility.getAbsoluteValue(salesModels.get(i).amount.toFloat())
            val label = salesModels.get(i).name
            pieEntries.add(PieEntry(amountValue, label))
        }
        return pieEntries
    }

    //===============================BarChart=====================================================//
    //===============================BarChart=====================================================//
    //===============================BarChart=====================================================//
    //===============================BarChart=====================================================//
    //===============================BarChart=====================================================//
    private fun barChart() {
        // Bars are placed at x = 0, 1, 2 … by list index, so three rows give bars at 0, 1 and 2,
        // and the parallel names list below lets the axis formatter map an x value back to its row
        // name.
        val barEntries = ArrayList<BarEntry>()

        val size: Int = salesModels.size
        for (i in 0 until size) {
            val amountValue = Utility.getAbsoluteValue(salesModels.get(i).amount.toFloat())
            barEntries.add(BarEntry(i.toFloat(), amountValue))
        }

        val names = ArrayList<String>()

        val s: Int = salesModels.size
        for (i in 0 until s) {
            names.add(salesModels.get(i).name)
        }

        barChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                Log.e("onValueSelected", e.toString() + " " + h)
            }

            override fun onNothingSelected() {
                Log.e("onNothingSelected", "onNothingSelected")
            }
        })

        barChart.setDrawBarShadow(false)
        barChart.setDrawValueAboveBar(true)

        barChart.setBorderColor(resources.getColor(R.color.colorAccent))
        barChart.setBorderWidth(2f)

        val description = barChart.getDescription()
        description.isEnabled = false

        barChart.setFitBars(true) // make the x-axis fit exactly all bars

        // MPAndroidChart draws value labels on the bars only while fewer than 60 entries are
        // visible.
        barChart.setMaxVisibleValueCount(60)

        barChart.setPinchZoom(false)

        barChart.setDrawGridBackground(false)

        //axis
        val xAxis = barChart.xAxis
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawGridLines(false)

        // Granularity 1 keeps axis labels on whole numbers, so value.toInt() in the formatter
        // lands on a bar index.
        xAxis.setGranularity(1f)
        xAxis.setLabelCount(7)

        xAxis.setAxisLineColor(Color.BLACK)
        xAxis.setDrawGridLines(false)

        //converter
        xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                // "value" represents the position of the label on the axis (x or y)
                if (names.isEmpty()) return ""
                // The modulo wraps an x value past the last bar back into range; with three names,
                // x = 4 shows names[1].
                return names[value.toInt() % names.size]
            }
        }

        //yAxis left
        val leftAxis = barChart.axisLeft
        leftAxis.setLabelCount(8, false)
        leftAxis.setDrawGridLines(false)
        leftAxis.setZeroLineColor(Color.BLACK)
        // The left axis starts at zero, so bar heights are measured from zero.
        leftAxis.setAxisMinimum(0f)



        //yAxis right
        val rightAxis = barChart.axisRight
        rightAxis.setDrawGridLines(false)
        rightAxis.setLabelCount(8, false)
        rightAxis.setSpaceTop(15f)
        rightAxis.setAxisMinimum(0f)
        // The right axis is configured but disabled, so only the left axis is drawn.
        rightAxis.setEnabled(false)

        //legend
        val l = barChart.getLegend()
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(11f);
        l.setTextSize(13f);
        l.setXEntrySpace(10f);

        //dataSet
        val dataSet = BarDataSet(barEntries, "Price")
        dataSet.setDrawIcons(false)

        dataSet.setColor(resources.getColor(R.color.colorPrimary))
        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(dataSet)

        //bardata
        val data = BarData(dataSets)

        data.setValueTextSize(10f)
        // Bar width is in x units; with bars one unit apart, 0.9 leaves a 0.1 gap between
        // neighbours.
        data.barWidth = 0.9f
        data.setDrawValues(true)
        data.setValueTextColor(resources.getColor(R.color.colorPrimary))
        barChart.setData(data)

        // Setting data and animating makes the chart redraw; no separate invalidate call is made
        // for the bar chart.
        barChart.animateXY(1000, 1000)
    }

    //===============================PieChart=====================================================//
    //===============================PieChart=====================================================//
    //===============================PieChart=====================================================//
    //===============================PieChart=====================================================//
    //===============================PieChart=====================================================//
    private fun pieChart() {
        pieChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                Log.e("onValueSelected", e.toString() + " " + h)
            }

            override fun onNothingSelected() {
                Log.e("onNothingSelected", "onNothingSelected")
            }
        })

        // Slices show their share of the total rather than raw amounts: values 300 and 100 are
        // labelled 75% and 25% via the PercentFormatter set below.
        pieChart.setUsePercentValues(true)
        pieChart.getDescription().setEnabled(false)
        pieChart.setExtraOffsets(10f, 10f, 10f, 5f)
        pieChart.setDragDecelerationFrictionCoef(0.95f)

        //center title text
        pieChart.setCenterText(vouchersType)
        pieChart.setCenterTextColor(resources.getColor(R.color.colorPrimary))
        pieChart.setCenterTextSize(22f)


        //center hole
        pieChart.setDrawHoleEnabled(true)
        pieChart.setHoleColor(Color.WHITE)

        pieChart.setHoleRadius(45f)
        pieChart.setTransparentCircleRadius(45f)

        pieChart.setDrawCenterText(true)
        pieChart.setRotationAngle(180f)

        pieChart.setDrawEntryLabels(true)
        pieChart.setRotationEnabled(true)

        pieChart.setHighlightPerTapEnabled(true)
        pieChart.setUnbindEnabled(true)
        pieChart.animateY(1000)


        val l = pieChart.getLegend()
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setXEntrySpace(4f)
        l.setYEntrySpace(0f)
        l.setForm(Legend.LegendForm.SQUARE);
        l.setYOffset(5f);
        l.setWordWrapEnabled(true)

        val pieEntries = convertPieChartData()

        //random slice colors
        val colors = ArrayList<Int>()
        // Colours are drawn at random each time the pie is built, one per slice, so slice colours
        // change on every toggle; the list size always equals the entry count.
        val rnd = Random()

        val total: Int = pieEntries.size
        for (k in 0 until total) {
            colors.add(Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)))
        }

        pieChart.setEntryLabelColor(Color.WHITE)
        pieChart.setEntryLabelTextSize(12f)
        val dataSet = PieDataSet(pieEntries, "")
        dataSet.setDrawIcons(false)

        dataSet.setSliceSpace(3f)
        dataSet.setIconsOffset(MPPointF(0F, 40F))
        dataSet.setSelectionShift(5f)
        dataSet.setColors(colors)

        val data = PieData(dataSet)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.WHITE)
        data.setHighlightEnabled(true)
        data.setDrawValues(true)
        pieChart.setData(data)
        // Forces an immediate redraw with the newly set data.
        pieChart.invalidate()
    }

    /**
     * Both the system back action and the toolbar's left button go through Utility.killActivity
     * instead of the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this@ViewGraphSalesPurchaseActivity)
    }
}
