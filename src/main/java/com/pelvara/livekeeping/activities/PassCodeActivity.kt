/*
 * Collects a four-digit passcode and, depending on the CHECK_TYPE extra, sets a new code, changes
 * the stored one, verifies it or removes it. onCreate picks the mode and the first prompt, then
 * init wires the PassCodeView listener, which acts only once four characters are entered. In the
 * multi-step flows, the current step is read back from the prompt label's text by comparing it
 * with string resources, so the label serves as the step marker. Saving writes the code into the
 * user object held by LoginHelper and closes the screen.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.passcode.PassCodeView

import kotlinx.android.synthetic.main.activity_passcode.*

class PassCodeActivity : AppCompatActivity() {

    // Stays 0 when the extra is missing or unrecognised; in that case no branch in the listener
    // matches, and any input is ignored.
    private var newCreate = 0 //1:New, 2:Change, 3:Check, 4:Remove
    // For CHANGE, CHECK and REMOVE this starts as the stored code from the intent. In NEW and
    // CHANGE it is later overwritten by the first entry of the new code, which the confirmation
    // entry is then compared against.
    private var passCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passcode)
        when (intent.getStringExtra("CHECK_TYPE")) {
            "NEW" -> {
                newCreate = 1
                tvEnterPassCode.setText(R.string.str_enter_passcode)
            }
            "CHANGE" -> {
                newCreate = 2
                tvEnterPassCode.setText(R.string.str_enter_old_passcode)
                // The non-null assertion throws if the caller omits PASS_CODE for this mode.
                passCode = intent.getStringExtra("PASS_CODE")!!
            }
            "CHECK" -> {
                newCreate = 3
                tvEnterPassCode.setText(R.string.str_enter_passcode)
                passCode = intent.getStringExtra("PASS_CODE")!!
            }
            "REMOVE" -> {
                newCreate = 4
                tvEnterPassCode.setText(R.string.str_enter_old_passcode)
                passCode = intent.getStringExtra("PASS_CODE")!!
            }
        }

        llLeft.setOnClickListener { _ -> onBackPressed() }

        LogHelper.e("pass code")
        init()
    }

    private fun init() {
        pcv.setKeyTextColor(R.color.colorPrimary)
        pcv.setEmptyDrawable(R.drawable.empty_dot)
        pcv.setFilledDrawable(R.drawable.filled_dot)
        pcv.setOnTextChangeListener(object : PassCodeView.TextChangeListener {
            override fun onTextChanged(text: String) {
                // Entries shorter than four characters only accumulate in the view and trigger
                // nothing.
                if (text.length == 4) {
                    if (newCreate == 3) {
                        if (passCode == text) {
                            Utility.killActivity(this@PassCodeActivity)
                        } else {
                            pcv.setError(true)
                        }
                    } else if (newCreate == 1) {
                        // Example: the first "1234" is stored, the label switches to confirm and
                        // the view is cleared. A second "1234" saves the code, while "1235" shows
                        // an error and stays on the confirm step.
                        if (tvEnterPassCode.text.toString() == resources.getString(R.string.str_enter_passcode)) {
                            passCode = text
                            tvEnterPassCode.setText(R.string.str_confirm_passcode)
                            // Clears the entry so that the next four digits are read as the
                            // confirmation.
                            pcv.setPassCode("")
                        } else if (tvEnterPassCode.text.toString() == resources.getString(R.string.str_confirm_passcode)) {
                            if (passCode == text) {
                                val itemUserObject = LoginHelper.getInstance().userData
                                itemUserObject.passcode = passCode
                                // Assigns the modified object back so that LoginHelper receives
                                // the updated passcode.
                                LoginHelper.getInstance().userData = itemUserObject

                                Utility.killActivity(this@PassCodeActivity)
                            } else {
                                pcv.setError(true)
                            }
                        }
                    } else if (newCreate == 2) {
                        // The old code must match before the new-code prompt appears. A wrong
                        // entry shows an error, and the step does not change.
                        if (tvEnterPassCode.text.toString() == resources.getString(R.string.str_enter_old_passcode)) {
                            if (passCode == text) {
                                tvEnterPassCode.setText(resources.getString(R.string.str_enter_new_passcode))
                                pcv.setPassCode("")
                            } else {
                                pcv.setError(true)
                            }
                        } else if (tvEnterPassCode.text.toString() == resources.getString(R.string.str_enter_new_passcode)) {
                            // Replaces the old stored code, so the confirm step compares against
                            // this new entry instead.
                            passCode = text
                            tvEnterPassCode.setText(R.string.str_confirm_new_passcode)
                            pcv.setPassCode("")
                        } else if (tvEnterPassCode.text.toString() == resources.getString(R.string.str_confirm_new_passcode)) {
                            if (passCode == text) {
                                val itemUserObject = LoginHelper.getInstance().userData
                                itemUserObject.passcode = passCode
                                LoginHelper.getInstance().userData = itemUserObject

                                ToastHelper.displayInfo(R.string.str_passcode_successfully_updated)

                                Utility.killActivity(this@PassCodeActivity)
                            } else {
                                pcv.setError(true)
                            }
                        }
                    } else if(newCreate == 4) {
                        if(passCode == text) {
                            val itemUserObject = LoginHelper.getInstance().userData
                            // Removal stores an empty string rather than null.
                            itemUserObject.passcode = ""
                            LoginHelper.getInstance().userData = itemUserObject

                            ToastHelper.displayInfo(R.string.str_passcode_successfully_remove)

                            Utility.killActivity(this@PassCodeActivity)
                        } else {
                            pcv.setError(true)
                        }
                    }
                }
            }
        })
    }

    override fun onBackPressed() {
        // In CHECK mode, backing out also finishes the main screen through its static reference,
        // so both screens close together.
        if(newCreate == 3) {
            MainActivity.mainActivity.finish()
        }

        Utility.killActivity(this)
    }
}
