/*
 * Lists outstanding voucher entries, showing each row's voucher number, an editable amount and a
 * voucher type, and writes edits straight back into the shared model list. One GenericTextWatcher
 * is made per view holder, and each bind re-points it at the row's position and EditText, so
 * typing updates that row's model. Tapping the type opens a dialog that sets the type, and the
 * close icon removes the row. Both then rebind every row. When status is not 1, the rows are
 * read-only: the amount is disabled, the close icon is hidden and the type dialog is not opened.
 */
package com.pelvara.livekeeping.adapters

import android.content.Context
import android.content.DialogInterface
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
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.models.ReceiptPaymentAddOutstandingModel
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class CreateReceiptPaymentOutstandingAdapter(
    private val mContext: Context?, private val receiptPaymentAddOutstandingModels: ArrayList<ReceiptPaymentAddOutstandingModel>,
    private val status: Int = 1
) : RecyclerView.Adapter<CreateReceiptPaymentOutstandingAdapter.MyViewHolder>() {

    private lateinit var dialogSelect: AlertDialog

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_create_receipt_payment_voucher_number, parent, false)

        // The watcher is created and attached once per holder here, not in onBindViewHolder, so
        // rebinding never stacks extra listeners on the same EditText.
        val changeListener = GenericTextWatcher()

        return MyViewHolder(view, changeListener)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = receiptPaymentAddOutstandingModels[position]

        holder.tvName?.text = model.voucherNumber

        holder.changeListener.position = holder.adapterPosition
        holder.changeListener.editText = holder.etAmount

        val etAmount = holder.etAmount
        etAmount?.setText(model.amount)

        val tvDebitCredit = holder.tvDebitCredit
        tvDebitCredit?.text = model.voucherType

        // The click only opens the dialog when status is 1, so read-only rows keep their type.
        tvDebitCredit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (status == 1) {
                    openDialogLedgerName(position)
                }
            }
        })

        val ivClose = holder.ivClose
        ivClose?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // This uses the position captured at bind time. notifyDataSetChanged rebinds every
                // row, so the later rows get their shifted positions refreshed.
                receiptPaymentAddOutstandingModels.removeAt(position)
                notifyDataSetChanged()
            }
        })


        if (status == 1) {
            etAmount?.isEnabled = true
            ivClose?.visibility = View.VISIBLE
        } else {
            etAmount?.isEnabled = false
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // in read-only mode.
            ivClose?.visibility = View.INVISIBLE
        }
    }

    private fun openDialogLedgerName(position: Int) {
        val builder = AlertDialog.Builder(mContext!!)
        // Inflating the title view shown in the alert dialog.
        val inflater = View.inflate(mContext, R.layout.dialog_title, null)
        inflater.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_voucher_type)
        // Set the inflated layout view object to the AlertDialog builder.
        builder.setCustomTitle(inflater)

        // Voucher types offered in the alert dialog.
        val accounts = arrayOf("Agst Ref")
        // Only one type is offered, so index 0 is the only choice. notifyDataSetChanged then
        // rebinds the row so tvDebitCredit shows the new type.
        builder.setItems(accounts, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                if (i == 0){
                    receiptPaymentAddOutstandingModels[position].voucherType = accounts[0]
                }
                notifyDataSetChanged()
            }
        })

        // This is the only place the lateinit field is assigned. It is replaced each time the
        // dialog opens.
        dialogSelect = builder.create()
        // Start the dialog and display it on screen.
        dialogSelect.show()
    }

    override fun getItemCount(): Int {
        return receiptPaymentAddOutstandingModels.size
    }

    inner class MyViewHolder(var view: View, var changeListener: GenericTextWatcher) : RecyclerView.ViewHolder(view) {
        var tvName: TextView? = null
        var tvDebitCredit: TextView? = null
        var etAmount: EditText? = null
        var ivClose: ImageView? = null

        init {
            tvName = view.findViewById(R.id.tvName)
            tvDebitCredit = view.findViewById(R.id.tvDebitCredit)
            etAmount = view.findViewById(R.id.etAmount)
            ivClose = view.findViewById(R.id.ivClose)

            etAmount?.addTextChangedListener(changeListener)
        }
    }

    /**
     * Mirrors the EditText into the model and limits typed input to digits plus at most one
     * decimal separator.
     */
    inner class GenericTextWatcher : TextWatcher {
        private val symbols: DecimalFormatSymbols
        private val defaultSeparator: String
        var editText: EditText? = null
        var position: Int = 0
        /**
         * The separator comes from the default locale. For example, it is "." in Locale.US and ","
         * in Locale.GERMANY.
         */
        private val format: DecimalFormat = DecimalFormat.getInstance(Locale.getDefault()) as DecimalFormat

        init {
            symbols = format.decimalFormatSymbols
            defaultSeparator = Character.toString(symbols.decimalSeparator)
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            // The raw text is stored unparsed, so an empty field stores "".
            receiptPaymentAddOutstandingModels[position].amount = charSequence.toString()

        }

        /**
         * For example, with a "." separator, "12" still accepts "." as input. After it becomes
         * "12.", only digits are accepted, and deleting the "." allows it again.
         */
        override fun afterTextChanged(editable: Editable) {
            // Allow only one decimal separator in the amount.
            if (editable.toString().contains(defaultSeparator)) {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789$defaultSeparator")
            }
        }
    }
}
