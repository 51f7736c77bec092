/*
 * Lets a logged-in user change their password by collecting the old, new and confirm fields,
 * checking them locally, then posting them to the server. onCreate wires the toolbar back action
 * and the submit button. Submitting runs checkValidation, and only when it passes builds a JSON
 * body with the user id and the MD5.encrypt output of each field and sends it through
 * ApiCallingHelper. A success dialog closes the screen when tapped, while a failure shows the
 * server's message and leaves the screen open.
 */
package com.pelvara.livekeeping.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.helpers.ValidationHelper
import com.pelvara.livekeeping.interfaces.OnItemClickListener
import com.pelvara.livekeeping.utils.Utility
import com.google.gson.JsonObject
import com.kosalgeek.android.md5simply.MD5
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        setSupportActionBar(toolbar)
        tvTitle.setText(R.string.str_change_password)

        // Only the left toolbar slot is used here, as the back action.
        llRight.visibility = View.INVISIBLE

        llLeft.setOnClickListener { onBackPressed() }

        Utility.notAllowedWhiteSpace(etOldPassword)
        Utility.notAllowedWhiteSpace(etNewPassword)
        Utility.notAllowedWhiteSpace(etConfirmPassword)

        btnChangePassword.setOnClickListener { onClickChangePassword() }
    }

    // The hardware back key, the toolbar back action and the success dialog all end the screen
    // through Utility.killActivity.
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    // Checks run in order and the first failing one shows its dialog and returns false, so the
    // user sees one message at a time. For example, old "abc123", new "abc123", confirm "abc123"
    // passes every earlier check and stops at the last one.
    private fun checkValidation(): Boolean {
        if (etOldPassword.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_enter_old_password)
            return false
        } else if (etNewPassword.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_enter_new_password)
            return false
        } else if (ValidationHelper.isPasswordAtLeastSixChar(etNewPassword.text.toString())) {
            ToastHelper.displayDialog(this, R.string.str_please_enter_valid_password)
            return false
        } else if (etConfirmPassword.text.toString().isEmpty()) {
            ToastHelper.displayDialog(this, R.string.str_enter_confirm_password)
            return false
        } else if (etNewPassword.text.toString() != etConfirmPassword.text.toString()) {
            ToastHelper.displayDialog(this, R.string.str_new_password_and_confirm_password_must_be_same)
            return false
        } else if (etOldPassword.text.toString() == etNewPassword.text.toString()) {
            ToastHelper.displayDialog(this, R.string.str_old_password_and_new_password_must_not_be_same)
            return false
        }
        return true
    }

    private fun onClickChangePassword() {
        if (checkValidation()) {
            val jsonObject = JsonObject()
            // Reads the user id from the LoginHelper singleton, so a logged-in user's data must
            // already be set.
            jsonObject.addProperty("userId", LoginHelper.getInstance().userData.userId)
            jsonObject.addProperty("oldPassword", MD5.encrypt(etOldPassword.text.toString()))
            jsonObject.addProperty("newPassword", MD5.encrypt(etNewPassword.text.toString()))
            jsonObject.addProperty("confirmPassword", MD5.encrypt(etConfirmPassword.text.toString()))

            // The JSON body is posted to the "User/changePassword" path resolved by
            // WebLinks.getUrl.
            ApiCallingHelper().callPostApi(this, WebLinks.getUrl("User/changePassword"), jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // An exception while showing the success dialog is only logged, so the screen
                    // stays open without the dialog.
                    try {
                        ToastHelper.displayDialog(this@ChangePasswordActivity, message, object : OnItemClickListener {
                            override fun onItemClick(position: Int) {
                                onBackPressed()
                            }
                        })
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }

                }

                override fun onFailure(errorMessage: String) {
                    // With a null listener, closing this dialog keeps the screen and its typed
                    // fields, so the user can correct them and submit again.
                    ToastHelper.displayDialog(this@ChangePasswordActivity, errorMessage, null)
                }
            })
        }
    }
}
