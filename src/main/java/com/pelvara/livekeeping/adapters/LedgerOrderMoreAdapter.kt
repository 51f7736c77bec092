/*
 * Shows editable ledger rows (name, amount, Debit/Credit) backed by a mutable list of
 * LedgerOrderMoreModel, and writes every edit back into that list. Each view holder owns one
 * GenericTextWatcher, attached once when the holder is created and pointed at the current row on
 * every bind. Typing, removing a row or picking Debit/Credit changes the shared list and then asks
 * the host activity to recompute its total through loadTotalAmount. A status of 1 makes rows
 * editable and removable; any other value makes them read-only.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.activities.CreateOrderAccountActivity
import com.pelvara.livekeeping.activities.CreateOrderActivity
import com.pelvara.livekeeping.activities.UpdateCreatedOrderAccountActivity
import com.pelvara.livekeeping.activities.UpdateCreatedOrderActivity
import com.pelvara.livekeeping.models.LedgerOrderMoreModel
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class LedgerOrderMoreAdapter(mContext: Context?,
                              orderItemsModelModels: ArrayList<LedgerOrderMoreModel>,
                              status: Int = 1) :
    RecyclerView.Adapter<LedgerOrderMoreAdapter.MyViewHolder>() {

    private val mContext : Context? = mContext
    private val orderItemsModelModels = orderItemsModelModels
    /**
     * Fixed for the adapter's lifetime; only the value 1 enables editing, removal and the
     * Debit/Credit dialog.
     */
    private val status: Int
    /**
     * Assigned only in openDialogLedgerName, so it must not be read before the first dialog is
     * shown.
     */
    private lateinit var dialogSelect : AlertDialog

    init {
        this.status = status
    }

    override fun getItemCount(): Int {
        return orderItemsModelModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val itemView = LayoutInflater.from(mContext).inflate(R.layout.row_activity_create_order_ledger, parent, false)

        // A new watcher per holder lets each amount field write to its own row instead of sharing
        // one position.
        return MyViewHolder(itemView, GenericTextWatcher())
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val data: LedgerOrderMoreModel = orderItemsModelModels[position]

        holder.tvName?.text = data.name

        // Point this row's watcher at its position and amount field
        holder.changeListener.position = holder.adapterPosition
        holder.changeListener.editText = holder.etAmount

        // This setText fires the watcher, so position must already point at this row; otherwise
        // the previous row's amount would be overwritten with this row's text.
        holder.etAmount?.setText(data.amount)
        holder.tvDebitCredit?.text = data.debitCredit

        holder.tvDebitCredit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if(status == 1){
                    // Uses the position captured at bind time; the dialog edits that index of the
                    // list.
                    openDialogLedgerName(position)
                }
            }
        })

        holder.ivClose?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                // Removes the index captured at bind time; the full refresh rebinds every row, so
                // the remaining rows capture their new indexes and retarget their watchers.
                orderItemsModelModels.removeAt(position)
                notifyDataSetChanged()

                // mContext must be an AppCompatActivity or the cast throws; if it matches none of
                // the four activities, no total is recomputed.
                when {
                    (mContext as AppCompatActivity) is CreateOrderActivity -> {
                        (mContext as CreateOrderActivity).loadTotalAmount()
                    }
                    mContext is CreateOrderAccountActivity -> {
                        mContext.loadTotalAmount()
                    }
                    mContext is UpdateCreatedOrderActivity -> {
                        mContext.loadTotalAmount()
                    }
                    mContext is UpdateCreatedOrderAccountActivity -> {
                        mContext.loadTotalAmount()
                    }
                }
            }
        })

        //if statement for status
        if(status == 1){
            holder.etAmount?.isEnabled = true
            holder.ivClose?.visibility = View.VISIBLE
        } else {
            holder.etAmount?.isEnabled = false
            holder.ivClose?.visibility = View.INVISIBLE
        }

    }

    /**
     * Looks up the row views once per holder and keeps the watcher so onBindViewHolder can
     * retarget it.
     */
    class MyViewHolder(view: View, changeListener: GenericTextWatcher) :
        RecyclerView.ViewHolder(view){

        var view = view
        var changeListener = changeListener
        var tvName: TextView? = null
        var tvDebitCredit: TextView? = null
        var etAmount: EditText? = null
        var ivClose: ImageView? = null

        init {
            tvName = view.findViewById(R.id.tvName)
            tvDebitCredit = view.findViewById(R.id.tvDebitCredit)
            etAmount = view.findViewById(R.id.etAmount)
            ivClose = view.findViewById(R.id.ivClose)

            // Added only here, so rebinding a recycled holder never stacks extra watchers on the
            // field.
            etAmount?.addTextChangedListener(changeListener)
        }
    }

    // Dialog to choose Debit or Credit for the row
    private fun openDialogLedgerName(position: Int){

        val listItemsArr = arrayOf("Debit", "Credit")

        // A null context throws here.
        val builder = AlertDialog.Builder(mContext!!)
        val inflater: LayoutInflater = (mContext as AppCompatActivity).layoutInflater
        val dialogTitle: View = inflater.inflate(R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(dialogTitle)
        // The index of the tapped item matches listItemsArr, so 0 sets "Debit" and 1 sets
        // "Credit".
        builder.setItems(listItemsArr) { _, which ->
            when (which) {
                0 -> {//first  list item
                    orderItemsModelModels[position].debitCredit = "Debit"
                }
                1 -> {//second list item
                    orderItemsModelModels[position].debitCredit = "Credit"
                }
            }

            // Redraws the rows so the new Debit/Credit label appears, then refreshes the host's
            // total, which may depend on the label.
            notifyDataSetChanged()

            when {
                mContext is CreateOrderActivity -> {
                    mContext.loadTotalAmount()
                }
                mContext is CreateOrderAccountActivity -> {
                    mContext.loadTotalAmount()
                }
                mContext is UpdateCreatedOrderActivity -> {
                    mContext.loadTotalAmount()
                }
                mContext is UpdateCreatedOrderAccountActivity -> {
                    mContext.loadTotalAmount()
                }
            }
        }

        dialogSelect = builder.create()
        dialogSelect.show()
    }

    // Stores the typed amount and allows only one decimal separator
    inner class GenericTextWatcher(): TextWatcher {

        /**
         * Stays 0 until the holder is first bound.
         */
        var position = 0
        var editText: EditText? = null

        /**
         * The decimal separator follows the device locale, for example "." in one locale and ","
         * in another.
         */
        private val format: DecimalFormat = DecimalFormat.getInstance(Locale.getDefault()) as DecimalFormat
        private val symbols: DecimalFormatSymbols = format.decimalFormatSymbols
        private val defaultSeparator: String = symbols.decimalSeparator.toString()

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            // Stores the raw text, including an empty string when the field is cleared; the value
            // is not parsed here.
            orderItemsModelModels[position].amount = charSequence.toString()
        }

        override fun afterTextChanged(editable: Editable) {

            val str = editable.toString()
            // With "." as separator: once the text is "12.5", the field accepts digits only, so a
            // second "." can't be typed; deleting the "." to get "125" allows it again.
            if (str.contains(defaultSeparator)){
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789" + defaultSeparator)
            }

            when {
                (mContext as AppCompatActivity) is CreateOrderActivity -> {
                    (mContext as CreateOrderActivity).loadTotalAmount()
                }
                mContext is CreateOrderAccountActivity -> {
                    mContext.loadTotalAmount()
                }
                mContext is UpdateCreatedOrderActivity -> {
                    mContext.loadTotalAmount()
                }
                mContext is UpdateCreatedOrderAccountActivity -> {
                    mContext.loadTotalAmount()
                }
            }

        }
    }

}
