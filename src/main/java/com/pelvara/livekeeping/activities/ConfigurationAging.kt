/*
 * Lets the user view and edit five consecutive aging slabs and save them, with the
 * outstanding-report settings, to the server. onCreate takes the column flags and view setting
 * from the launching intent, wires the customise switch, text watchers and keyboard actions, then
 * requests the stored configuration; setAgingValues pushes the returned slabs into the fields.
 * Editing an upper bound checks it against the bound before it and shifts every later slab, so
 * each label starts at the previous upper bound. ed1..ed5 keep the last accepted entries for
 * restoring cleared fields. Save runs validate, then UpdateConfig posts everything and caches the
 * slabs in ApplicationLoader.
 */
package com.pelvara.livekeeping.activities

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.pelvara.livekeeping.ApplicationLoader
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.api.ApiCallingHelper
import com.pelvara.livekeeping.api.ApiCallingInterface
import com.pelvara.livekeeping.api.WebLinks
import com.pelvara.livekeeping.helpers.LogHelper
import com.pelvara.livekeeping.helpers.LoginHelper
import com.pelvara.livekeeping.helpers.ToastHelper
import com.pelvara.livekeeping.models.AgingValuesModel
import com.pelvara.livekeeping.utils.Utility
import com.pelvara.livekeeping.views.AutoResizeTextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * State is split between the fields below and the views themselves. Listeners look each view up
 * again with findViewById on every call, so the text shown in the views is what each check and
 * cascade works from.
 */
class ConfigurationAging : AppCompatActivity() {
    /**
     * True when the slabs may be edited. The switch toggles it, the server's isCustomisedAging
     * overwrites it, and save sends whatever value it holds at that moment.
     */
    var iscusomized = false
    /**
     * Taken from the intent, then replaced by the server's viewOutstandingBy. Save sends whichever
     * value was set last, unchanged.
     */
    var viewbyDate = ""
    /**
     * The five column flags come only from the intent extras in onCreate and are sent under
     * columnToShare.pdfs on save. The fetch response does not change them.
     */
    var column_dueOn = false
    var column_date = false
    var column_refNo = false
    var column_pendingAmount = false
    var column_overDueByDays = false
    /**
     * Slabs as from/to pairs. setAgingValues reads indexes 0 to 4, and UpdateConfig clears the
     * list and rebuilds it from the views before posting.
     */
    var aginglist = ArrayList<AgingValuesModel>()
    /**
     * Last accepted text of etTo1..etTo5. A keyboard Next or Done on a blank field puts the
     * matching value back. setAgingValues and valueUpdate refresh all five, while the etTo5
     * watcher and handler set ed5 alone.
     */
    var ed1 = ""
    var ed2 = ""
    var ed3 = ""
    var ed4 = ""
    var ed5 = ""

    /**
     * Order matters here. The switch state and field enablement are applied before any listener is
     * attached. The server fetch comes last, so its response writes into fields whose watchers are
     * already attached and cascade.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_aging)
        val title: AutoResizeTextView? = findViewById(R.id.tvTitle)
        title?.text = resources.getString(R.string.str_ageing_config)
        // The left header area acts as back. The right one is made invisible, which in Android
        // still keeps its space in the layout.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE
        // Keeps the soft keyboard closed when the screen opens, even when the to-day fields are
        // enabled.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The intent's customise flag shows on the switch and sets field enablement right away.
        // The fetch response may replace it later.
        iscusomized = intent.getBooleanExtra("isCustomisedAging", false)
        findViewById<SwitchCompat>(R.id.switchcustomize).isChecked = iscusomized
        updateSwitch()
        // These flags are only carried through to the save request; nothing on this screen
        // displays them.
        column_date = intent.getBooleanExtra("date", false)
        column_refNo = intent.getBooleanExtra("refNo", false)
        column_pendingAmount = intent.getBooleanExtra("pendingAmount", false)
        column_dueOn = intent.getBooleanExtra("dueOn", false)
        column_overDueByDays = intent.getBooleanExtra("overDueByDays", false)
        // The caller must supply viewOutstandingBy. If the extra is absent, the !! throws inside
        // onCreate.
        viewbyDate = intent.getStringExtra("viewOutstandingBy")!!
        // Tapping the header bar closes the keyboard for whichever view holds focus.
        findViewById<RelativeLayout>(R.id.mainheader).setOnClickListener() {
            hideKeyboard(this@ConfigurationAging)
        }
        // Each tap flips iscusomized. updateSwitch then sets the checked state and enables or
        // disables all five to-day fields to match.
        findViewById<SwitchCompat>(R.id.switchcustomize).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                if (!iscusomized) {
                    iscusomized = true
                } else {
                    iscusomized = false
                }
                updateSwitch()
            }
        })
        // Watchers and editor actions are attached before the first setAgingValues, so loaded
        // values pass through the same cascades as typed ones.
        initTextChange()
        initEditorActions()
        // Save posts nothing until every to-day field passes validate; a failure only shows a
        // toast.
        findViewById<Button>(R.id.btnSave).setOnClickListener() {
            validate()
        }
        sendGetOutstandingConfig()
    }

    /**
     * Attaches one watcher per to-day field. Each checks its field against the one before it and,
     * when valid, rewrites the slabs after it. setText on an EditText runs that field's own
     * watchers before returning. A rewrite of etTo2 therefore runs etTo2's watcher, which rewrites
     * etTo3, and so on down the chain. With equal widths the nested and outer passes write the
     * same numbers.
     */
    fun initTextChange() {
        findViewById<EditText>(R.id.etTo1)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs on every edit of the first upper bound, including those made by setText
            // elsewhere in this class. Clearing the field, for example with backspace, shows the
            // invalid-value toast and leaves the later slabs as they were.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Whitespace-only text counts as blank because of trim.
                if (findViewById<EditText>(R.id.etTo1).text.toString()
                        .trim() == "" || findViewById<EditText>(R.id.etTo1).text.toString().length == 0
                ) {
                    ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                    return
                }
                if (findViewById<EditText>(R.id.etTo1).text.toString()
                        .trim() != "" && findViewById<EditText>(R.id.etTo1)!!.text.toString().length != 0
                ) {
                    // Every later slab is made as wide as the number in etTo1, and each label
                    // copies the upper bound before it. With etTo1 = 15 the result is text2 15,
                    // etTo2 30, text3 30, etTo3 45, text4 45, etTo4 60, text5 60, etTo5 75. That
                    // width matches the first slab only when text1 is 0.
                    findViewById<TextView>(R.id.text2)!!.text = findViewById<EditText>(
                        R.id.etTo1
                    )!!.text.toString()
                    findViewById<EditText>(
                        R.id.etTo2
                    )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text2)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                    findViewById<TextView>(R.id.text3)!!.text = findViewById<EditText?>(R.id.etTo2)!!.text.toString()
                    findViewById<EditText>(
                        R.id.etTo3
                    )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text3)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                    findViewById<TextView>(R.id.text4)!!.text = findViewById<EditText>(
                        R.id.etTo3
                    )!!.text.toString()
                    findViewById<EditText>(
                        R.id.etTo4
                    )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text4)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                    findViewById<TextView>(R.id.text5)!!.text = findViewById<EditText>(
                        R.id.etTo4
                    )!!.text.toString()
                    findViewById<EditText>(
                        R.id.etTo5
                    )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text5)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                }
            }
        })
        findViewById<EditText>(R.id.etTo2)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs on every edit of the second upper bound. It requires etTo1 < etTo2. It then
            // shifts slabs three to five by how far etTo2 now sits from its label text2, keeping
            // their widths.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.etTo2)!!.text.toString()
                        .trim() == "" || findViewById<EditText>(R.id.etTo2)!!.text.toString().length == 0
                ) {
                    ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                    return
                }
                // If etTo1 is blank, this test fails and nothing happens, with no toast.
                if (findViewById<EditText>(
                        R.id.etTo1
                    )!!.text.toString().trim() != "" && findViewById<EditText>(
                        R.id.etTo2
                    )!!.text.toString().trim() != ""
                ) {
                    // Each keystroke is checked as typed, so partial input can be rejected. With
                    // etTo1 = 10, typing 25 first sees 2: the toast shows and the method returns.
                    // Only the second keystroke shifts the later slabs.
                    if (Integer.parseInt(findViewById<EditText>(R.id.etTo1).text.toString()
                            .trim()) >= Integer.parseInt(
                            findViewById<EditText>(
                                R.id.etTo2
                            ).text.toString().trim())
                    ) {
                        ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                        return
                    }
                    if (findViewById<EditText>(R.id.etTo2)!!.text.toString().length == 0) {
                        return
                    }
                    // The shift is etTo2 minus its label. With text2 = 10 and etTo2 changed to 25,
                    // agingDiff is 15. That gives text3 25, etTo3 40, text4 40, etTo4 55, text5
                    // 55, etTo5 70. The nested watchers on etTo3 and etTo4 also compute 15 and
                    // write the same values.
                    val agingDiff =
                        Integer.parseInt(findViewById<EditText>(R.id.etTo2)!!.text.toString()) - Integer.parseInt(
                            findViewById<TextView>(R.id.text2)!!.text.toString()
                        )
                    findViewById<TextView>(R.id.text3)!!.text = findViewById<EditText?>(R.id.etTo2)!!.text.toString()
                    findViewById<EditText>(R.id.etTo3)!!.setText("${findViewById<TextView>(R.id.text3)!!.text.toString().toInt() + agingDiff}")
                    findViewById<TextView>(R.id.text4)!!.text = findViewById<EditText>(
                        R.id.etTo3
                    )!!.text.toString()
                    findViewById<EditText>(R.id.etTo4)!!.setText("${findViewById<TextView>(R.id.text4)!!.text.toString().toInt() + agingDiff}")
                    findViewById<TextView>(R.id.text5)!!.text = findViewById<EditText>(
                        R.id.etTo4
                    )!!.text.toString()
                    findViewById<EditText>(R.id.etTo5)!!.setText("${findViewById<TextView>(R.id.text5)!!.text.toString().toInt() + agingDiff}")
                    // Stores all five current entries in ed1..ed5, so a field cleared later
                    // restores to these values.
                    valueUpdate()
                }
            }
        })
        findViewById<EditText>(R.id.etTo3)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Same rule one step later. It needs etTo2 < etTo3, both non-blank, then shifts slabs
            // four and five by etTo3 minus text3.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.etTo3)!!.text.toString()
                        .trim() == "" || findViewById<EditText>(R.id.etTo3)!!.text.toString().length == 0
                ) {
                    ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                    return
                }
                // A blank etTo2 returns here without a toast; only a blank etTo3 triggers the
                // toast above.
                if (findViewById<EditText>(
                        R.id.etTo2
                    )!!.text.toString().trim() == "" || findViewById<EditText>(
                        R.id.etTo3
                    )!!.text.toString().trim() == ""
                ) return
                if (Integer.parseInt(findViewById<EditText>(R.id.etTo2).text.toString()
                        .trim()) >= Integer.parseInt(
                        findViewById<EditText>(
                            R.id.etTo3
                        ).text.toString().trim())
                ) {
                    ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                    return
                }
                if (findViewById<EditText>(R.id.etTo3)!!.text.toString().length == 0) {
                    return
                }
                // With text3 = 20 and etTo3 changed to 35, agingDiff is 15, giving text4 35, etTo4
                // 50, text5 50, etTo5 65.
                val agingDiff =
                    Integer.parseInt(findViewById<EditText>(R.id.etTo3)!!.text.toString()) - Integer.parseInt(
                        findViewById<TextView>(R.id.text3)!!.text.toString()
                    )
                findViewById<TextView>(R.id.text4)!!.text = findViewById<EditText>(R.id.etTo3)!!.text.toString()
                findViewById<EditText>(R.id.etTo4)!!.setText("${findViewById<TextView>(R.id.text4)!!.text.toString().toInt() + agingDiff}")
                findViewById<TextView>(R.id.text5)!!.text = findViewById<EditText>(
                    R.id.etTo4
                )!!.text.toString()
                findViewById<EditText>(R.id.etTo5)!!.setText("${findViewById<TextView>(R.id.text5)!!.text.toString().toInt() + agingDiff}")
                valueUpdate()
            }
        })
        findViewById<EditText>(R.id.etTo4)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Needs etTo3 < etTo4. Only the last slab follows, moved by etTo4 minus text4.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.etTo4)!!.text.toString()
                        .trim() == "" || findViewById<EditText>(R.id.etTo4)!!.text.toString().length == 0
                ) {
                    ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                    return
                }
                if (findViewById<EditText>(
                        R.id.etTo3
                    )!!.text.toString().trim() == "" || findViewById<EditText>(
                        R.id.etTo4
                    )!!.text.toString().trim() == ""
                ) return
                if (Integer.parseInt(findViewById<EditText>(R.id.etTo3).text.toString()
                        .trim()) >= Integer.parseInt(
                        findViewById<EditText>(
                            R.id.etTo4
                        ).text.toString().trim())
                ) {
                    ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                    return
                }
                if (findViewById<EditText>(R.id.etTo4)!!.text.toString().length == 0) {
                    return
                }
                // With text4 = 30 and etTo4 = 45, agingDiff is 15, giving text5 45 and etTo5 60.
                val agingDiff =
                    Integer.parseInt(findViewById<EditText>(R.id.etTo4)!!.text.toString()) - Integer.parseInt(
                        findViewById<TextView>(R.id.text4)!!.text.toString()
                    )
                findViewById<TextView>(R.id.text5)!!.text = findViewById<EditText>(R.id.etTo4)!!.text.toString()
                findViewById<EditText>(R.id.etTo5)!!.setText("${findViewById<TextView>(R.id.text5)!!.text.toString().toInt() + agingDiff}")
                valueUpdate()
            }
        })
        findViewById<EditText>(R.id.etTo5)!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Last slab, so nothing follows it. An entry greater than etTo4 is only recorded in
            // ed5; valueUpdate is not called.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.etTo5)!!.text.toString()
                        .trim() == "" || findViewById<EditText>(R.id.etTo5)!!.text.toString().length == 0
                ) {
                    ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                    return
                }
                if (findViewById<EditText>(
                        R.id.etTo4
                    )!!.text.toString().trim() == "" || findViewById<EditText>(
                        R.id.etTo5
                    )!!.text.toString().trim() == ""
                ) return
                if (Integer.parseInt(findViewById<EditText>(R.id.etTo4).text.toString()
                        .trim()) >= Integer.parseInt(
                        findViewById<EditText>(
                            R.id.etTo5
                        ).text.toString().trim())
                ) {
                    ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                    return
                }
                if (findViewById<EditText>(R.id.etTo5)!!.text.toString().length == 0) {
                    return
                }
                ed5 = findViewById<EditText>(R.id.etTo5)!!.text.toString()
            }
        })
    }

    /**
     * Keyboard Next and Done handlers for the five fields. A blank field is refilled from its edN
     * value; otherwise the watchers' order check and cascade are repeated and the value is stored.
     * Returning true consumes the action, so the keyboard's default step does not run. Returning
     * false lets the keyboard move focus or close as usual.
     */
    fun initEditorActions() {
        findViewById<EditText>(R.id.etTo1)!!
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                // Other action ids fall through to false, leaving the keyboard's own handling
                // unchanged.
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE
                    ) {
                        // setText(ed1) already runs the etTo1 watcher. The block below then writes
                        // the same slabs again and saves them with valueUpdate. Returning true
                        // keeps focus on this field.
                        if (findViewById<EditText>(R.id.etTo1).text.toString()
                                .trim() == "" || findViewById<EditText>(R.id.etTo1)!!.text.toString().length == 0
                        ) {
                            // Restore the last accepted value and re-apply it to the following slabs
                            findViewById<EditText>(R.id.etTo1).setText(ed1)
                            // When ed1 is still empty, as before any values have loaded, nothing
                            // is cascaded and the field stays blank.
                            if (findViewById<EditText>(R.id.etTo1)!!.text.toString().length != 0) {
                                findViewById<TextView>(R.id.text2)!!.text = findViewById<EditText>(
                                    R.id.etTo1
                                )!!.text.toString()
                                findViewById<EditText>(
                                    R.id.etTo2
                                )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text2)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                                findViewById<TextView>(R.id.text3)!!.text = findViewById<EditText?>(R.id.etTo2)!!.text.toString()
                                findViewById<EditText>(
                                    R.id.etTo3
                                )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text3)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                                findViewById<TextView>(R.id.text4)!!.text = findViewById<EditText>(
                                    R.id.etTo3
                                )!!.text.toString()
                                findViewById<EditText>(
                                    R.id.etTo4
                                )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text4)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                                findViewById<TextView>(R.id.text5)!!.text = findViewById<EditText>(
                                    R.id.etTo4
                                )!!.text.toString()
                                findViewById<EditText>(
                                    R.id.etTo5
                                )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text5)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                                valueUpdate()
                            }
                            return true
                        }
                        // The entry is accepted only when all four later fields hold text.
                        // Otherwise false returns control to the keyboard without storing ed1.
                        if (findViewById<EditText>(R.id.etTo2)!!.text.toString().trim() != "" &&
                            findViewById<EditText>(R.id.etTo3)!!.text.toString().trim() != "" &&
                            findViewById<EditText>(R.id.etTo4)!!.text.toString().trim() != "" &&
                            findViewById<EditText>(R.id.etTo5)!!.text.toString().trim() != ""
                        ) {
                            // ed1 is stored before the cascade. The width rule matches the
                            // watcher's: etTo1 = 20 gives 40, 60, 80 and 100 for etTo2..etTo5.
                            ed1 = findViewById<EditText>(R.id.etTo1)!!.text.toString()
                            findViewById<TextView>(R.id.text2)!!.text = findViewById<EditText>(
                                R.id.etTo1
                            )!!.text.toString()
                            findViewById<EditText>(
                                R.id.etTo2
                            )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text2)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                            findViewById<TextView>(R.id.text3)!!.text = findViewById<EditText?>(R.id.etTo2)!!.text.toString()
                            findViewById<EditText>(
                                R.id.etTo3
                            )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text3)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                            findViewById<TextView>(R.id.text4)!!.text = findViewById<EditText>(
                                R.id.etTo3
                            )!!.text.toString()
                            findViewById<EditText>(
                                R.id.etTo4
                            )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text4)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                            findViewById<TextView>(R.id.text5)!!.text = findViewById<EditText>(
                                R.id.etTo4
                            )!!.text.toString()
                            findViewById<EditText>(
                                R.id.etTo5
                            )!!.setText("${Integer.parseInt(findViewById<TextView>(R.id.text5)!!.text.toString()) + (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()))}")
                            valueUpdate()
                        } else {
                            // The keyboard continues its default step even though nothing was
                            // stored.
                            return false
                        }
                        return true
                    }
                    return false
                }
            })
        findViewById<EditText>(R.id.etTo2)!!
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                // Second field. A blank entry is refilled from ed2 and returns false, letting the
                // keyboard move on. An out-of-order entry shows the toast and returns true, so
                // focus stays for correction.
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE
                    ) {
                        if (findViewById<EditText>(R.id.etTo2).text.toString()
                                .trim() == "" || findViewById<EditText>(R.id.etTo2)!!.text.toString().length == 0
                        ) {
                            findViewById<EditText>(R.id.etTo2).setText(ed2)
                            return false
                        }
                        if (findViewById<EditText>(
                                R.id.etTo1
                            )!!.text.toString().trim() != "" && findViewById<EditText>(
                                R.id.etTo2
                            )!!.text.toString().trim() != ""
                        ) {
                            if (Integer.parseInt(findViewById<EditText>(R.id.etTo1).text.toString()
                                    .trim()) >= Integer.parseInt(
                                    findViewById<EditText>(
                                        R.id.etTo2
                                    ).text.toString().trim())
                            ) {
                                ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                                return true
                            }
                            if (findViewById<EditText>(R.id.etTo2)!!.text.toString().length == 0) {
                                return false
                            }
                            // Only a value that passed the order check is stored in ed2. The later
                            // slabs then shift by etTo2 minus text2, as in the watcher.
                            ed2 = findViewById<EditText>(R.id.etTo2)!!.text.toString()
                            val agingDiff =
                                Integer.parseInt(findViewById<EditText>(R.id.etTo2)!!.text.toString()) - Integer.parseInt(
                                    findViewById<TextView>(R.id.text2)!!.text.toString()
                                )
                            findViewById<TextView>(R.id.text3)!!.text = findViewById<EditText?>(R.id.etTo2)!!.text.toString()
                            findViewById<EditText>(R.id.etTo3)!!.setText("${findViewById<TextView>(R.id.text3)!!.text.toString().toInt() + agingDiff}")
                            findViewById<TextView>(R.id.text4)!!.text = findViewById<EditText>(
                                R.id.etTo3
                            )!!.text.toString()
                            findViewById<EditText>(R.id.etTo4)!!.setText("${findViewById<TextView>(R.id.text4)!!.text.toString().toInt() + agingDiff}")
                            findViewById<TextView>(R.id.text5)!!.text = findViewById<EditText>(
                                R.id.etTo4
                            )!!.text.toString()
                            findViewById<EditText>(R.id.etTo5)!!.setText("${findViewById<TextView>(R.id.text5)!!.text.toString().toInt() + agingDiff}")
                            valueUpdate()
                        } else {
                            return false
                        }
                        return true
                    }
                    return false
                }
            })
        findViewById<EditText>(R.id.etTo3)!!
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                // Third field, following the second's pattern against etTo2. If either of the two
                // is blank, the block is skipped but true is still returned, so focus stays.
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE
                    ) {
                        if (findViewById<EditText>(R.id.etTo3).text.toString()
                                .trim() == "" || findViewById<EditText>(R.id.etTo3)!!.text.toString().length == 0
                        ) {
                            findViewById<EditText>(R.id.etTo3).setText(ed3)
                            return false
                        }
                        if (findViewById<EditText>(
                                R.id.etTo2
                            )!!.text.toString().trim() != "" && findViewById<EditText>(
                                R.id.etTo3
                            )!!.text.toString().trim() != ""
                        ) {
                            if (Integer.parseInt(findViewById<EditText>(R.id.etTo2).text.toString()
                                    .trim()) >= Integer.parseInt(
                                    findViewById<EditText>(
                                        R.id.etTo3
                                    ).text.toString().trim())
                            ) {
                                ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                                return true
                            }
                            if (findViewById<EditText>(R.id.etTo3)!!.text.toString().length == 0) {
                                return false
                            }
                            ed3 = findViewById<EditText>(R.id.etTo3)!!.text.toString()
                            // With text3 = 30 and etTo3 changed to 40, agingDiff is 10, giving
                            // text4 40, etTo4 50, text5 50, etTo5 60.
                            val agingDiff =
                                Integer.parseInt(findViewById<EditText>(R.id.etTo3)!!.text.toString()) - Integer.parseInt(
                                    findViewById<TextView>(R.id.text3)!!.text.toString()
                                )
                            findViewById<TextView>(R.id.text4)!!.text = findViewById<EditText>(R.id.etTo3)!!.text.toString()
                            findViewById<EditText>(R.id.etTo4)!!.setText("${findViewById<TextView>(R.id.text4)!!.text.toString().toInt() + agingDiff}")
                            findViewById<TextView>(R.id.text5)!!.text = findViewById<EditText>(
                                R.id.etTo4
                            )!!.text.toString()
                            findViewById<EditText>(R.id.etTo5)!!.setText("${findViewById<TextView>(R.id.text5)!!.text.toString().toInt() + agingDiff}")
                            valueUpdate()
                        }
                        return true
                    }
                    return false
                }
            })
        findViewById<EditText>(R.id.etTo4)!!
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                // Fourth field. It is checked against etTo3 and stored in ed4, and only the last
                // slab is shifted.
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE
                    ) {
                        if (findViewById<EditText>(R.id.etTo4).text.toString()
                                .trim() == "" || findViewById<EditText>(R.id.etTo4)!!.text.toString().length == 0
                        ) {
                            findViewById<EditText>(R.id.etTo4).setText(ed4)
                            return false
                        }
                        if (findViewById<EditText>(
                                R.id.etTo3
                            )!!.text.toString().trim() != "" && findViewById<EditText>(
                                R.id.etTo4
                            )!!.text.toString().trim() != ""
                        ) {
                            if (Integer.parseInt(findViewById<EditText>(R.id.etTo3).text.toString()
                                    .trim()) >= Integer.parseInt(
                                    findViewById<EditText>(
                                        R.id.etTo4
                                    ).text.toString().trim())
                            ) {
                                ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                                return true
                            }
                            if (findViewById<EditText>(R.id.etTo4)!!.text.toString().length == 0) {
                                return false
                            }
                            ed4 = findViewById<EditText>(R.id.etTo4)!!.text.toString()
                            val agingDiff =
                                Integer.parseInt(findViewById<EditText>(R.id.etTo4)!!.text.toString()) - Integer.parseInt(
                                    findViewById<TextView>(R.id.text4)!!.text.toString()
                                )
                            // With text4 = 30 and etTo4 = 50, agingDiff is 20, giving text5 50 and
                            // etTo5 70.
                            findViewById<TextView>(R.id.text5)!!.text = findViewById<EditText>(R.id.etTo4)!!.text.toString()
                            findViewById<EditText>(R.id.etTo5)!!.setText("${findViewById<TextView>(R.id.text5)!!.text.toString().toInt() + agingDiff}")

                            valueUpdate()
                        } else {
                            return false
                        }
                        return true
                    }
                    return false
                }
            })
        findViewById<EditText>(R.id.etTo5)!!
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                // Fifth field. It is checked against etTo4 and stored in ed5. With nothing after
                // it, there is no cascade and no valueUpdate.
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE
                    ) {
                        if (findViewById<EditText>(R.id.etTo5).text.toString()
                                .trim() == "" || findViewById<EditText>(R.id.etTo5)!!.text.toString().length == 0
                        ) {
                            findViewById<EditText>(R.id.etTo5).setText(ed5)
                            return false
                        }
                        if (findViewById<EditText>(
                                R.id.etTo4
                            )!!.text.toString().trim() != "" && findViewById<EditText>(
                                R.id.etTo5
                            )!!.text.toString().trim() != ""
                        ) {
                            if (Integer.parseInt(findViewById<EditText>(R.id.etTo4).text.toString()
                                    .trim()) >= Integer.parseInt(
                                    findViewById<EditText>(
                                        R.id.etTo5
                                    ).text.toString().trim())
                            ) {
                                ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
                                return true
                            }
                            if (findViewById<EditText>(R.id.etTo5)!!.text.toString().length == 0) {
                                return false
                            }
                            ed5 = findViewById<EditText>(R.id.etTo5)!!.text.toString()
                        } else {
                            return false
                        }
                        return true
                    }
                    return false
                }
            })
    }

    /**
     * The header's left button also calls this, so both close the screen through
     * Utility.killActivity without posting anything.
     */
    override fun onBackPressed() {
      Utility.killActivity(this)
    }

    /**
     * Copies the current text of all five fields into ed1..ed5. It is called after each accepted
     * cascade, so later restores use the latest full set.
     */
    fun valueUpdate() {
        ed1 = findViewById<EditText>(R.id.etTo1)!!.text.toString()
        ed2 = findViewById<EditText>(R.id.etTo2)!!.text.toString()
        ed3 = findViewById<EditText>(R.id.etTo3)!!.text.toString()
        ed4 = findViewById<EditText>(R.id.etTo4)!!.text.toString()
        ed5 = findViewById<EditText>(R.id.etTo5)!!.text.toString()
    }

    /**
     * Runs on Save and reads the views directly, not ed1..ed5. Every failed check shows the same
     * invalid-value toast and returns. Checks run in this order: no empty field, no negative
     * number, then strictly rising upper bounds. 10, 20, 30, 40, 50 passes; 10, 10, 30, 40, 50
     * stops at the first comparison. UpdateConfig runs only when all checks pass.
     */
    fun validate() {
        if (findViewById<EditText>(R.id.etTo1)!!.text.toString() == "" || findViewById<EditText>(
                R.id.etTo1
            )!!.text.toString().length == 0
        ) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (findViewById<EditText>(R.id.etTo2)!!.text.toString() == "" || findViewById<EditText>(
                R.id.etTo2
            )!!.text.toString().length == 0
        ) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (findViewById<EditText>(R.id.etTo3)!!.text.toString() == "" || findViewById<EditText>(
                R.id.etTo3
            )!!.text.toString().length == 0
        ) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (findViewById<EditText>(R.id.etTo4)!!.text.toString() == "" || findViewById<EditText>(
                R.id.etTo4
            )!!.text.toString().length == 0
        ) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (findViewById<EditText>(R.id.etTo5)!!.text.toString() == "" || findViewById<EditText>(
                R.id.etTo5
            )!!.text.toString().length == 0
        ) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }

        // Zero is accepted here; only values below zero are rejected.
        if (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()) < 0) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (Integer.parseInt(findViewById<EditText>(R.id.etTo2)!!.text.toString()) < 0) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (Integer.parseInt(findViewById<EditText>(R.id.etTo3)!!.text.toString()) < 0) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (Integer.parseInt(findViewById<EditText>(R.id.etTo4)!!.text.toString()) < 0) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (Integer.parseInt(findViewById<EditText>(R.id.etTo5)!!.text.toString()) < 0) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        // Equal neighbours fail as well as falling ones, because the test is >=.
        if (Integer.parseInt(findViewById<EditText>(R.id.etTo1)!!.text.toString()) >= Integer.parseInt(
                findViewById<EditText>(R.id.etTo2)!!.text.toString()
            )
        ) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (Integer.parseInt(findViewById<EditText>(R.id.etTo2)!!.text.toString()) >= Integer.parseInt(
                findViewById<EditText>(R.id.etTo3)!!.text.toString()
            )
        ) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (Integer.parseInt(findViewById<EditText>(R.id.etTo3)!!.text.toString()) >= Integer.parseInt(
                findViewById<EditText>(R.id.etTo4)!!.text.toString()
            )
        ) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        if (Integer.parseInt(findViewById<EditText>(R.id.etTo4)!!.text.toString()) >= Integer.parseInt(
                findViewById<EditText>(R.id.etTo5)!!.text.toString()
            )
        ) {
            ToastHelper.displayInfo(resources.getString(R.string.str_invalid_value))
            return
        }
        UpdateConfig()
    }

    /**
     * Builds the save request from what the views show now. aginglist is cleared and refilled, so
     * each entry pairs label textN as fromDays with field etToN as toDays. These pairs go into
     * customisedAgings even when iscusomized is false.
     */
    fun UpdateConfig() {
        aginglist.clear()
        aginglist.add(AgingValuesModel(findViewById<TextView>(R.id.text1)!!.text.toString(),
            findViewById<EditText>(R.id.etTo1)!!.text.toString()))

        aginglist.add(AgingValuesModel(findViewById<TextView>(R.id.text2)!!.text.toString(),
            findViewById<EditText>(R.id.etTo2)!!.text.toString()))

        aginglist.add(AgingValuesModel(findViewById<TextView>(R.id.text3)!!.text.toString(),
            findViewById<EditText>(R.id.etTo3)!!.text.toString()))

        aginglist.add(AgingValuesModel(findViewById<TextView>(R.id.text4)!!.text.toString(),
            findViewById<EditText>(R.id.etTo4)!!.text.toString()))

        aginglist.add(AgingValuesModel(findViewById<TextView>(R.id.text5)!!.text.toString(),
            findViewById<EditText>(R.id.etTo5)!!.text.toString()))

        // The request carries the user and company ids from LoginHelper and the two settings. It
        // also nests the five column flags as columnToShare.pdfs and the slab array as
        // customisedAgings.
        val jsonObject = JsonObject()
        //array
        val customisedAgings = JsonArray()

        val columnToShare = JsonObject()

        val pdfs = JsonObject()
        //main object
        jsonObject.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        jsonObject.addProperty(
            "company_id",
            LoginHelper.getInstance().getUserData().company_id
        )
        // Sent as currently held, so a switch change made on this screen is saved together with
        // the slabs.
        jsonObject.addProperty("isCustomisedAging", iscusomized)
        jsonObject.addProperty("viewOutstandingBy", viewbyDate)
        pdfs.addProperty("dueOn", column_dueOn)
        pdfs.addProperty("date", column_date)
        pdfs.addProperty("refNo", column_refNo)
        pdfs.addProperty("overDueByDays", column_overDueByDays)
        pdfs.addProperty("pendingAmount", column_pendingAmount)
        columnToShare!!.add("pdfs", pdfs)
        jsonObject!!.add("columnToShare", columnToShare)

        // With the defaults loaded and untouched, this yields entries 0 to 10, 10 to 20, 20 to 30,
        // 30 to 40 and 40 to 50, taken from the label and field text.
        for (i in 0..aginglist.size -1) {
            val jsonObject2 = JsonObject()
            jsonObject2.addProperty("fromDays", aginglist.get(i).fromday)
            jsonObject2.addProperty("toDays", aginglist.get(i).toDays)
            customisedAgings.add(jsonObject2)
        }
        jsonObject.add("customisedAgings", customisedAgings)
        // Posts to the update endpoint built by WebLinks. The outcome arrives through the two
        // callbacks below.
        ApiCallingHelper().callPostApi(this@ConfigurationAging,
            WebLinks.getUrl("Configuration/updateOutstandingsConfigurations"),
            jsonObject, object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    try {

                        var jSONObject = JSONObject(response)
                        /**
                         * Updating repo aging
                         */
                        ApplicationLoader.getInstance().listAgingvalue = ArrayList(aginglist)
                        // The cache in ApplicationLoader receives a new ArrayList copy, so a later
                        // aginglist.clear on this screen does not empty it. The cache is set
                        // before data is read. If the response has no data object, getJSONObject
                        // throws and the catch logs it; no toast is shown, though the cache
                        // already holds the new slabs.
                        jSONObject.getJSONObject("data")
                        // The toast shows the message passed in by ApiCallingHelper, not text
                        // parsed from the body.
                        ToastHelper.displayInfo(message)

                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {

                }

            }, true)
    }

    /**
     * Loads the saved outstanding settings with an empty searchTerm. The response replaces
     * iscusomized and viewbyDate and updates the switch. It appends the chosen slab list to
     * aginglist before setAgingValues shows it.
     */
    fun sendGetOutstandingConfig() {
        val jsonObject = JsonObject()
        //main object
        jsonObject.addProperty("userId", LoginHelper.getInstance().getUserData().userId)
        jsonObject.addProperty("companyId", LoginHelper.getInstance().getUserData().companyId)
        jsonObject.addProperty("searchTerm", "")
        jsonObject.addProperty(
            "company_id",
            LoginHelper.getInstance().getUserData().company_id
        )

        ApiCallingHelper().callPostApi(this@ConfigurationAging,
            WebLinks.getUrl("Configuration/getOutstandingsConfigurations"),
            jsonObject, object : ApiCallingInterface {
                // The whole parse and all view updates sit in one try. A failure at any step skips
                // the rest, and the exception is only logged, so earlier steps stay applied.
                override fun onSuccess(response: String, message: String) {
                    try {
                        val jSONObject = JSONObject(response)
                        // The settings sit at
                        // data.configurationDetails.mobileAppConfigurations.outstandings. A
                        // missing key at any level throws JSONException into the catch.
                        val jSONObject1 = jSONObject.getJSONObject("data")
                            .getJSONObject("configurationDetails")
                            .getJSONObject("mobileAppConfigurations").getJSONObject("outstandings")
                        // The server's values take precedence over the intent values read in
                        // onCreate.
                        iscusomized = jSONObject1.getBoolean("isCustomisedAging")
                        viewbyDate = jSONObject1.getString("viewOutstandingBy")
                        findViewById<SwitchCompat>(R.id.switchcustomize).isChecked = iscusomized
                        updateSwitch()
                        // Custom mode reads customisedAgings. Otherwise defaultAgings is used, and
                        // an empty default list falls back to five slabs of ten days each, from 0
                        // to 50.
                        if (iscusomized) {
                            val jsonArray = jSONObject1.getJSONArray("customisedAgings")
                            for (i in 0..jsonArray.length() - 1) {
                                val jSONObject2 = jsonArray.getJSONObject(i)
                                // Slabs are appended without clearing aginglist first.
                                aginglist.add(AgingValuesModel(jSONObject2.getString("fromDays"),
                                    jSONObject2.getString("toDays")))
                            }
                        } else {
                            val jsonArray = jSONObject1.getJSONArray("defaultAgings")
                            if (jsonArray.length() == 0) {
                                val agingValuesModel = AgingValuesModel()
                                aginglist.add(AgingValuesModel("0", "10"))
                                aginglist.add(AgingValuesModel("10", "20"))
                                aginglist.add(AgingValuesModel("20", "30"))
                                aginglist.add(AgingValuesModel("30", "40"))
                                aginglist.add(AgingValuesModel("40", "50"))
                            } else {
                                // getString turns numeric JSON values into their string form, so
                                // fromDays and toDays reach the model as text either way.
                                for (i in 0..jsonArray.length() - 1) {
                                    val jSONObject2 = jsonArray.getJSONObject(i)
                                    aginglist.add(AgingValuesModel(jSONObject2.getString("fromDays"),
                                        jSONObject2.getString("toDays")))
                                }
                            }
                        }
                        // setAgingValues reads indexes 0 to 4. With fewer than five slabs, get
                        // throws and the catch logs it. Extra slabs are not shown, but they stay
                        // in aginglist until UpdateConfig clears it.
                        setAgingValues()
                        val column = jSONObject1.getJSONObject("columnToShare")
                            .getJSONObject("pdfs")
                    } catch (e: Exception) {
                        LogHelper.e(e.message)
                    }
                }

                override fun onFailure(errorMessage: String) {

                }

            }, true)
    }

    /**
     * Hides the keyboard through the focused view's window token, and skips that step when nothing
     * has focus.
     */
    fun hideKeyboard(activity: AppCompatActivity) {
        val view: View? = activity.currentFocus
        if (view != null) {
            val imm: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        }
        // In both cases the window's soft input mode is then set to always hidden.
        return activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }

    /**
     * Keeps the switch and the enabled state of the fields in step with iscusomized. Called after
     * each change to it.
     */
    fun updateSwitch() {
        findViewById<SwitchCompat>(R.id.switchcustomize).isChecked = iscusomized
        UpdateResource(iscusomized)
    }

    /**
     * Pushes the first five slabs into the labels and fields. Each setText on etTo1..etTo5 fires
     * that field's watcher, and its cascade overwrites the later fields. The next setText then
     * puts the list's value back. When each toDays exceeds the one before, the fields end as the
     * list gives them, and text2..text5 end equal to etTo1..etTo4.
     */
    fun setAgingValues() {
        findViewById<TextView>(R.id.text1).text = aginglist.get(0).fromday
        findViewById<TextView>(R.id.text2).text = aginglist.get(1).fromday
        findViewById<TextView>(R.id.text3).text = aginglist.get(2).fromday
        findViewById<TextView>(R.id.text4).text = aginglist.get(3).fromday
        findViewById<TextView>(R.id.text5).text = aginglist.get(4).fromday
        findViewById<EditText>(R.id.etTo1).setText(aginglist.get(0).toDays)
        findViewById<EditText>(R.id.etTo2).setText(aginglist.get(1).toDays)
        findViewById<EditText>(R.id.etTo3).setText(aginglist.get(2).toDays)
        findViewById<EditText>(R.id.etTo4).setText(aginglist.get(3).toDays)
        findViewById<EditText>(R.id.etTo5).setText(aginglist.get(4).toDays)
        // ed1..ed5 are read after all cascades have settled, giving the restore values for the
        // loaded slabs.
        ed1 = findViewById<EditText>(R.id.etTo1)!!.text.toString()
        ed2 = findViewById<EditText>(R.id.etTo2)!!.text.toString()
        ed3 = findViewById<EditText>(R.id.etTo3)!!.text.toString()
        ed4 = findViewById<EditText>(R.id.etTo4)!!.text.toString()
        ed5 = findViewById<EditText>(R.id.etTo5)!!.text.toString()
    }

    /**
     * Enables all five to-day fields when customised aging is on and disables them otherwise.
     * Disabled fields still run their watchers when setText is called on them.
     */
    fun UpdateResource(isEdit: Boolean) {
        if (isEdit) {
            findViewById<EditText>(R.id.etTo1).setEnabled(true)
            findViewById<EditText>(R.id.etTo2).setEnabled(true)
            findViewById<EditText>(R.id.etTo3).setEnabled(true)
            findViewById<EditText>(R.id.etTo4).setEnabled(true)
            findViewById<EditText>(R.id.etTo5).setEnabled(true)
        } else {
            findViewById<EditText>(R.id.etTo1).setEnabled(false)
            findViewById<EditText>(R.id.etTo2).setEnabled(false)
            findViewById<EditText>(R.id.etTo3).setEnabled(false)
            findViewById<EditText>(R.id.etTo4).setEnabled(false)
            findViewById<EditText>(R.id.etTo5).setEnabled(false)
        }
    }
}
