/*
 * Shows editable tax-rate rows for an order item. A status of 1 allows editing, and any other
 * value makes the rows read-only. Each view holder gets its own GenericTextWatcher, and binding
 * points that watcher at the row's field and position. The watcher writes every edit back into
 * that model's gstRate and caps the value at 100. Rows whose ledgerOrTax is true show a remove
 * button, and the other rows show an access label that reports taps to the listener by index.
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
import com.pelvara.livekeeping.models.AddOrderItemNameTaxModel
import java.text.DecimalFormat
import java.util.Locale

class AddOrderItemNameTaxAdapter(private val mContext: Context, private val originalModels: ArrayList<AddOrderItemNameTaxModel>, private val onItemClickListener: OnItemClickListener, private val status : Int = 1) : RecyclerView.Adapter<AddOrderItemNameTaxAdapter.MyViewHolder>() {

    override fun getItemCount(): Int = originalModels.size

     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(mContext)
            .inflate(R.layout.row_activity_add_order_item_name_tax, parent, false)
        // The watcher is created once per holder and attached in its init, so rebinding only
        // retargets it and does not add listeners.
        return MyViewHolder(itemView, GenericTextWatcher())
    }

     override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = originalModels[position]

        holder.tvName?.text = model.name

        // These are set before setText below, because setText fires the watcher, which writes into
        // originalModels at this position.
        holder.changeListener.position = holder.adapterPosition
        holder.changeListener.editText = holder.etValue

        holder.etValue?.setText(model.gstRate)
        holder.etValue?.isEnabled = status == 1

        if (model.ledgerOrTax) {

            // When the rows are read-only, the close button is hidden but keeps its space in the
            // layout.
            if(status == 1)holder.ivClose?.visibility = View.VISIBLE
            else holder.ivClose?.visibility = View.INVISIBLE

            holder.tvAccess?.visibility = View.GONE

            holder.ivClose?.setOnClickListener {

                if(status == 1){
                    // After removal, every row is redrawn and rebound, which refreshes each
                    // watcher's position.
                    originalModels.removeAt(position)

                    notifyDataSetChanged()
                }

            }

        } else {

            holder.ivClose?.visibility = View.GONE

            holder.tvAccess?.visibility = View.VISIBLE

            holder.tvAccess?.text = model.access

            holder.tvAccess?.setOnClickListener {

                // Taps on the access label are ignored unless status is 1.
                if(status == 1) onItemClickListener.onItemClick(position)

            }

        }

    }

    fun getItem(position: Int): AddOrderItemNameTaxModel = originalModels[position]

    inner class GenericTextWatcher : TextWatcher {
        var editText: EditText? = null
        var position = 0
        /**
         * The decimal separator follows the default locale, so it is "," where decimals are
         * written with a comma.
         */
        private val format: DecimalFormat = DecimalFormat.getInstance(Locale.getDefault()) as DecimalFormat
        private val symbols = format.decimalFormatSymbols
        private val defaultSeparator = symbols.decimalSeparator.toString()
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            // The separator key is allowed only while the text has none, so at most one separator
            // can be typed. With "12.5" in the field, only digits are accepted.
            if (!(editText?.text.toString().contains(defaultSeparator))) {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789$defaultSeparator")

            } else {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            }

            // Text made of a lone "." becomes "0.". The watcher is detached during setText so the
            // rewrite does not re-enter this method, and then the cursor is moved to the end.
            if(editText?.text.toString() == "." ){
                LogHelper.e(".,${editText?.text.toString()},")
                editText?.removeTextChangedListener(this)
                editText?.setText("0.")
                editText?.addTextChangedListener(this)
                editText?.setSelection(editText?.text.toString().length)
            }else{

                if ((editText?.text.toString().contains(defaultSeparator))) {
                    editText?.keyListener = DigitsKeyListener.getInstance("0123456789")

                } else {
                    editText?.keyListener = DigitsKeyListener.getInstance("0123456789$defaultSeparator")

                }

                // Every edit is written straight into the model, so gstRate mirrors the field
                // text, with "." as the decimal separator.
                originalModels[position].gstRate = editText?.text.toString().replace(defaultSeparator, ".")

                if (editText?.text.toString().isNotEmpty()) {

                    // Values above 100 are rejected. "100.5" shows a toast and clears both the
                    // field and the model, while "100" is kept. Text that cannot be parsed counts
                    // as 0 and is kept.
                    if ((editText?.text.toString().replace(defaultSeparator, ".").toDoubleOrNull() ?: 0.0) > 100) {

                        ToastHelper.displayInfo("Invalid Amount")

                        // setText("") re-enters this watcher, which stores the empty text, and the
                        // next line sets the model explicitly as well.
                        editText?.setText("")
                        originalModels[position].gstRate = ""
                    }

                }

            }
        }

        override fun afterTextChanged(editable: Editable) {}
    }

        inner class MyViewHolder (var view: View, var changeListener: GenericTextWatcher) : RecyclerView.ViewHolder(view){
            /**
             * Views are looked up in init and stay null if the layout lacks an id, so every use
             * goes through a safe call.
             */
            var etValue: EditText ?= null
            var tvName: TextView ?= null
            var tvAccess: TextView ?= null
            var ivClose: ImageView ?= null

            init {
                etValue = view.findViewById(R.id.etValue)
                tvName = view.findViewById(R.id.tvName)
                tvAccess = view.findViewById(R.id.tvAccess)
                ivClose = view.findViewById(R.id.ivClose)

                etValue?.addTextChangedListener(changeListener)
            }
          }
}
