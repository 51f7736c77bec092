/*
 * A RecyclerView adapter that shows ledger rows for a voucher, each with a name, a Debit/Credit
 * label, an editable amount and a remove icon. Edits go straight into the shared model list: each
 * holder owns one GenericTextWatcher, and every bind points it at the row's index and EditText, so
 * typing writes the amount into that model. Typing, removing a row or picking Debit/Credit then
 * asks the host activity to reload its total if it is one of four voucher screens. When status is
 * not 1, rows are read-only.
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
import com.pelvara.livekeeping.activities.CreateVoucherAccountActivity
import com.pelvara.livekeeping.activities.CreateVoucherActivity
import com.pelvara.livekeeping.activities.UpdateCreatedVoucherAccountActivity
import com.pelvara.livekeeping.activities.UpdateCreatedVoucherActivity
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.models.LedgerVoucherMoreModel

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Locale

/**
 * status 1 makes rows editable; any other value disables the amount, hides the remove icon and
 * ignores taps on the label.
 */
class LedgerVoucherMoreAdapter(private val mContext: Context?, private val ledgerVoucherMoreModels:ArrayList<LedgerVoucherMoreModel>, private val status:Int = 1): RecyclerView.Adapter<LedgerVoucherMoreAdapter.MyViewHolder>() {
    /**
     * Assigned only in openDialogLedgerName and reassigned on each opening.
     */
    private lateinit var dialogSelect: AlertDialog

    override fun getItemCount(): Int { return ledgerVoucherMoreModels.size }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_create_voucher_ledger,parent,false)
        // One watcher per holder, attached once in the holder's init; binding only moves its
        // position and editText, so recycled views never gain a second watcher.
        val listener = GenericTextWatcher()
        return MyViewHolder(view,listener)
    }
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val currentVoucherItem = ledgerVoucherMoreModels[position]
        holder.tvName?.text = currentVoucherItem.name
        // Must run before setText below: setText fires onTextChanged, which writes into the model
        // at this position, so a stale index would copy this row's amount into the row the view
        // last showed.
        holder.changeListener.position = holder.adapterPosition
        holder.changeListener.editText = holder.etAmount
        // Besides showing the amount, this runs afterTextChanged, so every bind also reloads the
        // host's total.
        holder.etAmount?.setText(currentVoucherItem.amount)

        holder.tvDebitCredit?.text = currentVoucherItem.debitCredit
        holder.tvDebitCredit?.setOnClickListener {
            if (status == 1) {
                // position is the one captured at bind time.
                openDialogLedgerName(position)
            }
        }
        holder.ivClose?.setOnClickListener {
            // Removal uses the bind-time index; notifyDataSetChanged then rebinds every row, which
            // refreshes the indexes captured by the listeners.
            ledgerVoucherMoreModels.removeAt(position)
            notifyDataSetChanged()
            // Only the four listed activities get their total reloaded; any other host gets no
            // reload.
            if ((mContext as AppCompatActivity) is CreateVoucherActivity) {
                (mContext as CreateVoucherActivity).loadTotalAmount()
            }else if (mContext is CreateVoucherAccountActivity){
                mContext.loadTotalAmount()
            }else if (mContext is UpdateCreatedVoucherActivity){
                mContext.loadTotalAmount()
            }else if (mContext is UpdateCreatedVoucherAccountActivity){
                mContext.loadTotalAmount()
            }
        }
        if (status == 1){
            holder.etAmount?.isEnabled = true
            holder.ivClose?.visibility = View.VISIBLE
        }else{
            holder.etAmount?.isEnabled = false
            holder.ivClose?.visibility = View.INVISIBLE
        }
    }
    inner class GenericTextWatcher : TextWatcher {
        var editText: EditText? = null
        var position:Int = 0

        private val format: DecimalFormat
        private val symbols: DecimalFormatSymbols

        private val defaultSeparator: String
        init {
            // The separator follows the device locale, for example "." in an English locale and
            // "," in a German one.
            format = DecimalFormat.getInstance(Locale.getDefault()) as DecimalFormat
            symbols = format.decimalFormatSymbols
            defaultSeparator = symbols.decimalSeparator.toString()
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int,
        ) {
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int,
        ) {
            // Stores the raw text; afterTextChanged may still rewrite it.
            ledgerVoucherMoreModels[position].amount = s.toString()
        }

        /**
         * Limits the key listener so only one separator can be typed: "12.5" accepts digits only,
         * while "12" accepts digits and the separator.
         */
        override fun afterTextChanged(s: Editable) {
            // Allow only one decimal separator
            if (s.toString().contains(defaultSeparator)) {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText?.keyListener =
                    DigitsKeyListener.getInstance("0123456789$defaultSeparator")
            }
            // The listener is removed around setText so the replacement does not re-enter this
            // method; the model is updated here and totals are reloaded below.
            if (editText?.text.toString() == ".") {
                // Only a lone "." is caught, so with a "," locale a lone "," is left unchanged.
                LogHelper.e(".,${editText?.text.toString()},")
                editText?.removeTextChangedListener(this)
                editText?.setText("0.")
                editText?.addTextChangedListener(this)
                // Puts the caret after the new text, at index 2 for "0.".
                editText?.setSelection(editText?.text.toString().length)
                // Needed because the watcher was detached during setText, so onTextChanged did not
                // store "0.".
                ledgerVoucherMoreModels[position].amount = editText?.text.toString()
            }

            // Runs the separator check again on s, after any "0." rewrite, before the total is
            // reloaded.
            if (s.toString().contains(defaultSeparator)) {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText?.keyListener =
                    DigitsKeyListener.getInstance("0123456789$defaultSeparator")
            }
            if ((mContext as AppCompatActivity) is CreateVoucherActivity) {
                (mContext as CreateVoucherActivity).loadTotalAmount()
            }else if (mContext is CreateVoucherAccountActivity){
                mContext.loadTotalAmount()
            }else if (mContext is UpdateCreatedVoucherActivity){
                mContext.loadTotalAmount()
            }else if (mContext is UpdateCreatedVoucherAccountActivity){
                mContext.loadTotalAmount()
            }
        }
    }
    /**
     * Looks up the row views once and attaches the holder's watcher to the amount field.
     */
    inner class MyViewHolder(var view:View, var changeListener:GenericTextWatcher ): RecyclerView.ViewHolder(view){
        var tvName:TextView? = view.findViewById(R.id.tvName)
        var tvDebitCredit:TextView? = view.findViewById(R.id.tvDebitCredit)
        var etAmount:EditText? = view.findViewById(R.id.etAmount)
        var ivClose:ImageView? = view.findViewById(R.id.ivClose)
        init {
            etAmount?.addTextChangedListener(changeListener)
        }
    }
    /**
     * Sets the label of the row at position to the picked item and redraws the list.
     */
    private fun openDialogLedgerName(position: Int){
        val builder = AlertDialog.Builder(mContext!!)
        val inflater = (mContext as AppCompatActivity).layoutInflater
        val dialogTitle = inflater.inflate(R.layout.dialog_title, null)
        val tvTitle = dialogTitle.findViewById<TextView>(R.id.tvTitle)
        tvTitle.setText(R.string.str_select_ledger_group)

        builder.setCustomTitle(dialogTitle)
        // The picked string itself is stored as debitCredit, so which 0 saves "Debit" and 1 saves
        // "Credit".
        val items =  arrayOf("Debit", "Credit")
        builder.setItems(items) { dialog, which ->
            // The 'which' argument contains the index position
            // of the selected item
            when (which) {
                0 -> {
                    ledgerVoucherMoreModels[position].debitCredit = "Debit"
                }
                1 -> {
                ledgerVoucherMoreModels[position].debitCredit = "Credit"
                }
            }
            // Rebinds every row so the new label shows; rebinding also re-sets amounts through the
            // watchers.
            notifyDataSetChanged()
            if (mContext is CreateVoucherActivity) {
                mContext.loadTotalAmount()
            }else if (mContext is CreateVoucherAccountActivity){
                mContext.loadTotalAmount()
            }else if (mContext is UpdateCreatedVoucherActivity){
                mContext.loadTotalAmount()
            }else if (mContext is UpdateCreatedVoucherAccountActivity){
                mContext.loadTotalAmount()
            }
        }
        dialogSelect = builder.create()
        dialogSelect.show()
    }
}
