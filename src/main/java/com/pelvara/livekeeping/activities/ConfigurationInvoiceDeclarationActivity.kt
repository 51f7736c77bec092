/*
 * Edits the invoice declaration text and returns it to the calling screen together with a show
 * flag. The switch scDefaultDeclaration decides which text is in play: when on, the field is
 * editable and holds the customised text; when off, the field is locked and shows the default
 * text. Save returns the switch state, the unchanged default text, and the customised text, which
 * is empty when the switch is off.
 */
package com.pelvara.livekeeping.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.utils.Utility
import kotlinx.android.synthetic.main.activity_configuration_invoice_declaration.*

class ConfigurationInvoiceDeclarationActivity : AppCompatActivity() {

    private var jsonShowDeclaration: Boolean = false
    private var jsonDefaultDeclaration: String = ""
    private var jsonCustomisedDeclaration: String = ""

    // Switching on only enables the field and keeps whatever text it holds. Switching off disables
    // it and puts the default text back, which discards any typed edits.
    private val onCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            etDeclaration.isEnabled = isChecked
            if (!isChecked)
                etDeclaration.setText(
                    if (isChecked) {
                        jsonCustomisedDeclaration
                    } else {
                        jsonDefaultDeclaration
                    }
                )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_invoice_declaration)

        tvTitle?.text = resources.getString(R.string.str_invoice_declaration)
        llLeft.setOnClickListener { onBackPressed() }
        llRight.visibility = View.INVISIBLE

        if (intent.hasExtra("showDeclaration")) {
            jsonShowDeclaration = intent.getBooleanExtra("showDeclaration", false)
        }
        if (intent.hasExtra("defaultDeclaration")) {
            jsonDefaultDeclaration = intent.getStringExtra("defaultDeclaration")!!
        }
        if (intent.hasExtra("customisedDeclaration")) {
            jsonCustomisedDeclaration = intent.getStringExtra("customisedDeclaration")!!
        }

        // The initial state is set before the listener is attached, so setting isChecked here does
        // not fire it and overwrite the text.
        scDefaultDeclaration.isChecked = jsonShowDeclaration
        etDeclaration.isEnabled = jsonShowDeclaration
        etDeclaration.setText(
            if (jsonShowDeclaration) {
                jsonCustomisedDeclaration
            } else {
                jsonDefaultDeclaration
            }
        )

        scDefaultDeclaration.setOnCheckedChangeListener(onCheckedChangeListener)

        btnSave.setOnClickListener {
            // Only a switched-on declaration must be non-empty. With the switch off an empty field
            // is accepted, because no customised text is returned then.
            if (scDefaultDeclaration.isChecked && etDeclaration.text.toString().isEmpty()) {
                ToastHelper.displayInfo(R.string.str_enter_description)
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtra("showDeclaration", scDefaultDeclaration.isChecked)
            intent.putExtra("defaultDeclaration", jsonDefaultDeclaration)
            intent.putExtra(
                "customisedDeclaration",
                if (scDefaultDeclaration.isChecked) etDeclaration.text.toString() else ""
            )
            setResult(Activity.RESULT_OK, intent)
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}
