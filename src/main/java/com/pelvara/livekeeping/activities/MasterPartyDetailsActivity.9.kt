package com.pelvara.livekeeping.activities

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.views.OtherLibrary.SearchingViewTwo
import java.util.Locale

class MasterPartyDetailsActivity : AppCompatActivity(),
    SearchingViewTwo.OnQueryTextListener {

    private lateinit var dialogSelect: AlertDialog

    private lateinit var selectModels: Array<String?>

    /**
     * Shows a list of voucher types. A tap stores the parent group on the application singleton
     * and then requests voucher types for the chosen name. selectModels must be assigned first, or
     * the lateinit access throws.
     */
    private fun openDialogAddVoucher() {
        val builder = AlertDialog.Builder(this@MasterPartyDetailsActivity)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_title, null)
        dialogLayout.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_voucher_type)
        builder.setCustomTitle(dialogLayout)

        builder.setItems(
            selectModels
        ) { _, which ->

            // Sales and Purchase use their accounts group as parent; the other types use their own name
            val text = selectModels[which]?.lowercase(Locale.getDefault())

            // The tapped label is compared in lowercase, so any capitalisation of a known type
            // matches. A null entry or an unknown label matches no branch, and the tap does
            // nothing beyond the dialog closing.
            if (text == "Sales".lowercase()) {
                // The parent is set before onCallGetVoucherTypes, so that call already sees the
                // new value.
                ApplicationLoader.getInstance().parent = "Sales Accounts"
                onCallGetVoucherTypes("Sales")

            } else if (text == "Purchase".lowercase()) {
                ApplicationLoader.getInstance().parent = "Purchase Accounts"
                onCallGetVoucherTypes("Purchase")

            } else if (text == "Sales Order".lowercase()) {
                ApplicationLoader.getInstance().parent = "Sales Order"
                onCallGetVoucherTypes("Sales Order")

            } else if (text == "Purchase Order".lowercase()) {
                ApplicationLoader.getInstance().parent = "Purchase Order"
                onCallGetVoucherTypes("Purchase Order")

            } else if (text == "Receipt".lowercase()) {
                ApplicationLoader.getInstance().parent = "Receipt"
                onCallGetVoucherTypes("Receipt")

            } else if (text == "Payment".lowercase()) {
                ApplicationLoader.getInstance().parent = "Payment"
                onCallGetVoucherTypes("Payment")

            } else if (text == "Journal".lowercase()) {
                ApplicationLoader.getInstance().parent = "Journal"
                onCallGetVoucherTypes("Journal")

            } else if (text == "Contra".lowercase()) {
                ApplicationLoader.getInstance().parent = "Contra"
                onCallGetVoucherTypes("Contra")

            } else if (text == "Credit Note".lowercase()) {
                ApplicationLoader.getInstance().parent = "Credit Note"
                onCallGetVoucherTypes("Credit Note")

            } else if (text == "Debit Note".lowercase()) {
                ApplicationLoader.getInstance().parent = "Debit Note"
                onCallGetVoucherTypes("Debit Note")

            }

        }

        // The dialog is kept in a field so other code in the class can reach it later.
        dialogSelect = builder.create()
        dialogSelect.show()

    }

}
