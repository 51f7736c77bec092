/*
 * Shows an editable list of ledger rows, each with a name, a Debit/Credit label, an amount field
 * and a remove icon, backed by a list of models that the adapter changes in place. Amount typing,
 * the Debit/Credit dialog and the remove icon all write straight into that shared list, and each
 * change then calls loadTotalAmount on the host when the context is one of four activity types.
 * When status is 1 the rows can be edited; any other value disables the amount and hides removal.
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
import com.pelvara.livekeeping.activities.CreateCreditNoteDebitNoteAccountActivity
import com.pelvara.livekeeping.activities.CreateCreditNoteDebitNoteActivity
import com.pelvara.livekeeping.activities.UpdateCreatedCreditNoteDebitNoteAccountActivity
import com.pelvara.livekeeping.activities.UpdateCreatedCreditNoteDebitNoteActivity
import com.pelvara.livekeeping.models.LedgerCreditNoteDebitNoteMoreModel

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The caller's list is the live data: removals, label changes and typed amounts all land in it, so
 * the caller can read it back after editing.
 */
class LedgerCreditNoteDebitNoteMoreAdapter(
    private val mContext: Context?,
    private val ledgerCreditNoteDebitNoteMoreModels: ArrayList<LedgerCreditNoteDebitNoteMoreModel>,
    private val status: Int = 1
) : RecyclerView.Adapter<LedgerCreditNoteDebitNoteMoreAdapter.MyViewHolder>() {
    /**
     * Assigned only when the Debit/Credit dialog opens, and replaced on each opening.
     */
    private lateinit var dialogSelect: AlertDialog

    override fun getItemCount(): Int {
        return ledgerCreditNoteDebitNoteMoreModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v =
            LayoutInflater.from(mContext)
                .inflate(R.layout.row_activity_create_credit_note_debit_note_ledger, parent, false)
        // One watcher is made per holder and kept for its lifetime; binding retargets it rather
        // than adding listeners, so recycled rows never collect several watchers.
        val changeListener = GenericTextWatcher()
        return MyViewHolder(v, changeListener)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = ledgerCreditNoteDebitNoteMoreModels[position]
        holder.tvName?.text = item.name
        // This must come before setText below, because setText fires onTextChanged, which writes
        // into the model at the watcher's position; otherwise a recycled row would copy its new
        // amount into its old row's slot.
        holder.changeListener.position = holder.adapterPosition
        holder.changeListener.editText = holder.etAmount
        holder.etAmount?.setText(item.amount)
        holder.tvDebitCredit?.text = item.debitCredit

        // The bound position is captured here, so the dialog edits the row that was shown when
        // this bind ran.
        holder.tvDebitCredit?.setOnClickListener {
            if (status == 1) {
                openDialogLedgerName(position)
            }
        }
        // The full refresh rebinds every row, so the remaining rows pick up their shifted
        // positions before the host recomputes totals.
        holder.ivClose?.setOnClickListener {
            ledgerCreditNoteDebitNoteMoreModels.removeAt(position)
            notifyDataSetChanged()
            // A host that matches none of the four activity types gets no total refresh.
            if ((mContext as AppCompatActivity) is CreateCreditNoteDebitNoteActivity) {
                (mContext as CreateCreditNoteDebitNoteActivity).loadTotalAmount()
            } else if (mContext is CreateCreditNoteDebitNoteAccountActivity) {
                mContext.loadTotalAmount()
            } else if (mContext is UpdateCreatedCreditNoteDebitNoteActivity) {
                mContext.loadTotalAmount()
            } else if (mContext is UpdateCreatedCreditNoteDebitNoteAccountActivity) {
                mContext.loadTotalAmount()
            }
        }

        // Both branches are set on every bind, because a recycled holder keeps whatever state its
        // previous row left behind.
        if (status == 1) {
            holder.etAmount?.isEnabled = true
            holder.ivClose?.visibility = View.VISIBLE
        } else {
            holder.etAmount?.isEnabled = false
            holder.ivClose?.visibility = View.INVISIBLE
        }
    }

    /**
     * Choice index 0 stores "Debit" and index 1 stores "Credit" as text in the model, which the
     * label then shows after the refresh.
     */
    private fun openDialogLedgerName(position: Int) {
        val builder = AlertDialog.Builder(mContext!!)
        val inflater = (mContext as AppCompatActivity).layoutInflater
        val dialogTitle = inflater.inflate(R.layout.dialog_title, null)
        dialogTitle.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_ledger_group)
        builder.setCustomTitle(dialogTitle)
        val nameArray: Array<CharSequence> = arrayOf("Debit", "Credit")
        builder.setItems(nameArray) { dialog, which ->
            when (which) {
                0 -> ledgerCreditNoteDebitNoteMoreModels[position].debitCredit = "Debit"
                1 -> ledgerCreditNoteDebitNoteMoreModels[position].debitCredit = "Credit"
            }
            notifyDataSetChanged()
            if (mContext is CreateCreditNoteDebitNoteActivity) {
                mContext.loadTotalAmount()
            } else if (mContext is CreateCreditNoteDebitNoteAccountActivity) {
                mContext.loadTotalAmount()
            } else if (mContext is UpdateCreatedCreditNoteDebitNoteActivity) {
                mContext.loadTotalAmount()
            } else if (mContext is UpdateCreatedCreditNoteDebitNoteAccountActivity) {
                mContext.loadTotalAmount()
            }
        }
        dialogSelect = builder.create()
        dialogSelect.show()
    }

    /**
     * The views are looked up once per holder; they are nullable, so a layout without one of these
     * ids leaves it null and binding skips it through the safe calls.
     */
    inner class MyViewHolder(
        var view: View,
        var changeListener: GenericTextWatcher
    ) :
        RecyclerView.ViewHolder(view) {
        var tvName: TextView? = null
        var tvDebitCredit: TextView? = null
        var etAmount: EditText? = null
        var ivClose: ImageView? = null

        init {
            tvName = view.findViewById(R.id.tvName) as TextView?
            tvDebitCredit = view.findViewById(R.id.tvDebitCredit) as TextView?
            etAmount = view.findViewById(R.id.etAmount) as EditText?
            ivClose = view.findViewById(R.id.ivClose) as ImageView?
            etAmount?.addTextChangedListener(changeListener)
        }
    }

    /**
     * Links one amount field to one list slot, with position and editText reassigned on each bind.
     */
    inner class GenericTextWatcher : TextWatcher {
        var position: Int = 0
        var editText: EditText? = null
        /**
         * The separator follows the device locale, for example "." under English and "," under
         * German, and this is the only separator the key filter accepts.
         */
        private val format: DecimalFormat = DecimalFormat.getInstance(Locale.getDefault()) as DecimalFormat
        private val symbols: DecimalFormatSymbols = format.decimalFormatSymbols
        private val defaultSeparator: String = Character.toString(symbols.decimalSeparator)

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        /**
         * Stores the raw text on every change without parsing, so an amount can be "", "12" or
         * "12." as typed.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            ledgerCreditNoteDebitNoteMoreModels[position].amount = s.toString()
        }

        /**
         * After "12." is typed only digits are accepted, so a second separator cannot be keyed in;
         * deleting the separator lets it be typed again.
         */
        override fun afterTextChanged(editable: Editable) {
            val etText = editable.toString()
            // Allow the decimal separator only while the amount doesn't contain one yet
            if (etText.contains(defaultSeparator)) {
                editText?.keyListener = DigitsKeyListener.getInstance("0123456789")
            } else {
                editText?.keyListener =
                    DigitsKeyListener.getInstance("0123456789$defaultSeparator")
            }
            // This also runs for the setText during binding, so the host recomputes totals
            // whenever a row is bound, not only when the user types.
            if ((mContext as AppCompatActivity) is CreateCreditNoteDebitNoteActivity) {
                (mContext as CreateCreditNoteDebitNoteActivity).loadTotalAmount()
            } else if (mContext is CreateCreditNoteDebitNoteAccountActivity) {
                mContext.loadTotalAmount()
            } else if (mContext is UpdateCreatedCreditNoteDebitNoteActivity) {
                mContext.loadTotalAmount()
            } else if (mContext is UpdateCreatedCreditNoteDebitNoteAccountActivity) {
                mContext.loadTotalAmount()
            }
        }
    }
}
