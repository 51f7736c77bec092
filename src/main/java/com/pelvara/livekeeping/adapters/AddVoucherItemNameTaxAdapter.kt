/*
 * Shows an editable list of name and rate rows, and writes each typed rate back into the list of
 * models it was given. Each view holder owns one text watcher, which is attached once and pointed
 * at the current row on every bind. The watcher allows only digits and a single decimal separator
 * for the default locale. It stores the rate with "." as the separator and clears any value above
 * 100. A status of 1 allows editing and row actions; any other status makes the rows read-only.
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
import com.pelvara.livekeeping.models.AddVoucherItemNameTaxModel
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

class AddVoucherItemNameTaxAdapter(
    private val mContext: Context, private val originalModels: ArrayList<AddVoucherItemNameTaxModel>,
    private val onItemClickListener: OnItemClickListener,
    private val status:Int = 1
) :
    RecyclerView.Adapter<AddVoucherItemNameTaxAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return originalModels.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.row_activity_add_voucher_item_name_tax, parent, false)
        // Created once per holder and reused across binds, so its position and target are re-set
        // in onBindViewHolder.
        val watcher = GenericTextWatcher()
        return MyViewHolder(view, watcher)
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        val model = originalModels[position]
        holder.tvName?.text = model.name
        // Position and target are set before setText on the next lines, because setText fires this
        // watcher and it must write into the model being bound.
        holder.changeListener.position = holder.adapterPosition
        holder.changeListener.editText = holder.etValue
        holder.etValue?.setText(model.gstRate)
        // Editing is only allowed when status is 1, and the close and access clicks check the same
        // condition.
        holder.etValue?.isEnabled = status == 1
        if (model.ledgerOrTax) {
            if (status == 1){
                holder.ivClose?.visibility = View.VISIBLE
            }
            else
            {
                // INVISIBLE keeps the icon's space in the layout so read-only rows keep the same
                // alignment; GONE below removes the space.
                holder.ivClose?.visibility = View.INVISIBLE
            }
            holder.tvAccess?.visibility = View.GONE
            holder.ivClose?.setOnClickListener {
                if (status == 1){
                    // Uses the position captured at bind time; notifyDataSetChanged rebinds every
                    // row so the remaining rows pick up their new indexes.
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
                    // Reports the bound position; the caller can read the model back through
                    // getItem.
                    onItemClickListener.onItemClick(position)
                }
            }
        }
    }

    fun getItem(
       position: Int
    ): AddVoucherItemNameTaxModel {
        return originalModels[position]
    }

    inner class MyViewHolder(
        var view: View,
        var changeListener: GenericTextWatcher
    ) :
        RecyclerView.ViewHolder(view) {
        /**
         * Nullable because findViewById returns null when the layout lacks that id.
         */
        var etValue: EditText?
        var tvName: TextView?
        var tvAccess: TextView?
        var ivClose: ImageView?

        init {
            etValue = view.findViewById(R.id.etValue)
            tvName = view.findViewById(R.id.tvName)
            tvAccess = view.findViewById(R.id.tvAccess)
            ivClose = view.findViewById(R.id.ivClose)
            // Attached only here, at creation, so rebinding a recycled holder never stacks a
            // second watcher.
            etValue?.addTextChangedListener(changeListener)
        }
    }

    inner class GenericTextWatcher : TextWatcher {
        /**
         * Index into originalModels that this watcher writes to; onBindViewHolder updates it.
         */
        var position = 0
        var editText: EditText? = null
        private val format: DecimalFormat
        private val symbols: DecimalFormatSymbols
        /**
         * Decimal separator of the default locale when the watcher is built, for example "," where
         * the locale writes decimals with a comma.
         */
        private val defaultSeparator: String

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Only one decimal separator may be typed
            if (editText?.text.toString().contains(defaultSeparator)) {
                // Once a separator is present, only digits are accepted, so a second separator
                // cannot be typed.
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText?.keyListener =
                    DigitsKeyListener.getInstance("0123456789" + defaultSeparator)
            }
            // A lone "." becomes "0."
            if (editText?.text.toString() == ".") {
                LogHelper.e(".," + editText?.text.toString() + ",")
                // The watcher is detached while the text is replaced so this change does not
                // re-enter onTextChanged; setSelection then moves the cursor after "0.".
                editText?.removeTextChangedListener(this)
                editText?.setText("0.")
                editText?.addTextChangedListener(this)
                editText?.setSelection(editText?.text.toString().length)
                return
            }
            if (editText?.text.toString().contains(defaultSeparator)) {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText?.keyListener =
                    DigitsKeyListener.getInstance("0123456789" + defaultSeparator)
            }
            // Stored with "." as the separator, so "12,5" typed in a comma locale is saved as
            // "12.5".
            originalModels[position].gstRate = editText?.text.toString().replace(defaultSeparator, ".")

            if (editText?.text.toString().isNotEmpty()) {
                // Text that cannot be parsed counts as 0.0 and is kept. For example, "100" is kept
                // and "100.5" is cleared.
                if ((editText?.text.toString()
                        .replace(defaultSeparator, ".").toDoubleOrNull() ?: 0.0) > 100
                )
                {
                    ToastHelper.displayInfo("Invalid Amount")
                    // This setText is not wrapped by removing the listener, so it re-enters
                    // onTextChanged with empty text, and the model is stored as "".
                    editText?.setText("")
                    originalModels[position].gstRate = ""
                }
            }
        }

        override fun afterTextChanged(s: Editable) {
        }

        init {
            // The cast assumes the default locale's NumberFormat is a DecimalFormat.
            format =
                NumberFormat.getInstance(Locale.getDefault()) as DecimalFormat
            symbols = format.decimalFormatSymbols
            defaultSeparator = Character.toString(symbols.decimalSeparator)
        }
    }
}
