/*
 * Lists the ledger and tax lines of a credit/debit note item, each with an editable rate. Each row
 * holder owns its own GenericTextWatcher, and onBindViewHolder points that watcher at the row's
 * position and EditText before loading the model's gstRate. Typing therefore writes straight back
 * into originalModels. The status value decides whether the rate field is enabled, whether the
 * close icon removes a line and whether access labels react to taps. Rows flagged ledgerOrTax get
 * the close icon, and the other rows get an access label that reports its position to
 * onItemClickListener.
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

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.models.AddCreditNoteDebitNoteItemNameTaxModel

import java.text.DecimalFormat
import java.util.Locale

/**
 * status defaults to 1, the editable mode; any other value leaves the list visible but read-only.
 */
class AddCreditNoteDebitNoteItemNameTaxAdapter(private val mContext: Context, private val originalModels: ArrayList<AddCreditNoteDebitNoteItemNameTaxModel>, private val onItemClickListener: OnItemClickListener, private val status: Int = 1) : RecyclerView.Adapter<AddCreditNoteDebitNoteItemNameTaxAdapter.MyViewHolder>() {

    /**
     * The watcher is created once per holder and attached in init, so it stays on the same
     * EditText across rebinds and only its position and editText fields change.
     */
    inner class MyViewHolder(var view: View, var changeListener: GenericTextWatcher) : RecyclerView.ViewHolder(view) {
        var etValue: EditText? = view.findViewById(R.id.etValue)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvAccess: TextView? = view.findViewById(R.id.tvAccess)
        var ivClose: ImageView? = view.findViewById(R.id.ivClose)

        init {
            etValue?.addTextChangedListener(changeListener)
        }
    }

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_add_credit_note_debit_note_item_name_tax, parent, false)
        return MyViewHolder(view, GenericTextWatcher())
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]
        holder.tvName?.text = model.name
        // Position and target are set before setText because loading gstRate fires onTextChanged,
        // which must write back to this row's model and not to the row previously bound to this
        // holder.
        holder.changeListener.position = holder.adapterPosition
        holder.changeListener.editText = holder.etValue
        holder.etValue?.setText(model.gstRate)
        holder.etValue?.isEnabled = status == 1

        if (model.ledgerOrTax) {
            if (status == 1) {
                holder.ivClose?.visibility = View.VISIBLE
            } else {
                holder.ivClose?.visibility = View.INVISIBLE
            }
            holder.tvAccess?.visibility = View.GONE
            holder.ivClose?.setOnClickListener {
                if (status == 1) {
                    // Removes the model from the shared list and redraws every row, so each
                    // watcher's position is reassigned on rebind.
                    originalModels.removeAt(position)
                    notifyDataSetChanged()
                }
            }
        } else {
            holder.ivClose?.visibility = View.GONE
            holder.tvAccess?.visibility = View.VISIBLE
            holder.tvAccess?.text = model.access
            holder.tvAccess?.setOnClickListener {
                if (status == 1) {
                    onItemClickListener.onItemClick(position)
                }
            }
        }
    }

    inner class GenericTextWatcher : TextWatcher {

        var editText: EditText? = null
        private val format = DecimalFormat.getInstance(Locale.getDefault()) as DecimalFormat
        private val symbols = format.decimalFormatSymbols
        /**
         * This is the locale's decimal separator, for example "," in many European locales, so
         * typed input such as "12,5" is stored as "12.5".
         */
        private val defaultSeparator = symbols.decimalSeparator.toString()
        var position = 0

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            // Allow only one decimal separator
            if (editText?.text.toString().contains(defaultSeparator)) {
                // Once the text already holds a separator, only digits are accepted so a second
                // separator can't be typed; otherwise digits plus the separator are allowed.
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789$defaultSeparator")
            }
            // A lone "." becomes "0."
            if (editText?.text.toString() == ".") {
                LogHelper.e(".,${editText?.text.toString()},")
                // The watcher is detached while "0." is written so that setText doesn't re-enter
                // onTextChanged, and the return skips storing the lone dot.
                editText?.removeTextChangedListener(this)
                editText?.setText("0.")
                editText?.addTextChangedListener(this)
                editText?.setSelection(editText?.text.toString().length)
                return
            }

            if (editText?.text.toString().contains(defaultSeparator)) {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789$defaultSeparator")
            }

            // The model always stores a dot as the decimal mark, whatever separator the field
            // shows.
            originalModels[position].gstRate = editText?.text.toString().replace(defaultSeparator, ".")

            if (editText?.text.toString().isNotEmpty()) {
                // Rates above 100 are rejected: "150" parses to 150.0, shows a toast and clears
                // both the field and the model. Text that doesn't parse counts as 0.0 and is kept.
                if ((editText?.text.toString().replace(defaultSeparator, ".").toDoubleOrNull() ?: 0.0) > 100) {
                    ToastHelper.displayInfo("Invalid Amount")
                    editText?.setText("")
                    originalModels[position].gstRate = ""
                }
            }
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    /**
     * Returns the live model, including any rate typed into its row.
     */
    fun getItem(position: Int): AddCreditNoteDebitNoteItemNameTaxModel {
        return originalModels[position]
    }
}
