package com.smartadserver.android.library.components.transparencyreport

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import com.smartadserver.android.library.R

/**
 * Adapter for displaying radio button alternatives for the reason of the transparency report
 *
 * @param context The activity context
 */
internal class SASTransparencyReportAlertDialogAdapter(val context: Context) : BaseAdapter() {

    /**
     * Assigned after the dialog is created; while null, every "Send Report" button update is
     * skipped.
     */
    var alertDialog: AlertDialog? = null

    private val contentList: ArrayList<String> = arrayListOf(
        context.getString(R.string.sas_transparencyreport_reason_layout_issue),
        context.getString(R.string.sas_transparencyreport_reason_missing_ad),
        context.getString(R.string.sas_transparencyreport_reason_undesirable_ad),
        context.getString(R.string.sas_transparencyreport_reason_malicious_ad),
        context.getString(R.string.sas_transparencyreport_reason_other)
    )

    // hashmap that will allow to change radioButton behavior as if it was a radio group
    private val checkedMap: HashMap<String, Boolean> by lazy {
        // Every reason starts unchecked, so the checkedMap[...]!! lookups never fail for
        // contentList entries.
        val tmpMap = HashMap<String, Boolean>()
        contentList.forEach {
            tmpMap[it] = false
        }

        tmpMap
    }

    private val radioButtonList: ArrayList<RadioButton> = ArrayList()

    private var otherDetails: String = ""

    override fun getView(index: Int, convertView: View?, parentView: ViewGroup?): View {

        // Recycled views keep the previous row's visibility, so both branches set the visibility
        // of the RadioButton and the EditText.
        val returnView = convertView ?: LayoutInflater.from(context).inflate(R.layout.alert_dialog_transparency_report_item, parentView, false)

        // index : 0 - description
        when {
            index == 0 -> {
                returnView.findViewById<RadioButton>(R.id.radioButton).visibility = View.GONE
                returnView.findViewById<EditText>(R.id.detailsEditText).visibility = View.GONE
                returnView.findViewById<TextView>(R.id.descriptionTextView).setText(R.string.sas_transparencyreport_dialog_report_message)
            }

            else -> {
                // remove radioButton click listener as this one will be recreated
                val radioButtonItem = contentList[index - 1]
                // Clearing the listener before setting isChecked keeps a recycled view's old
                // listener from firing for the previous row's item.
                returnView.findViewById<RadioButton>(R.id.radioButton).setOnCheckedChangeListener(null)

                returnView.findViewById<RadioButton>(R.id.radioButton).visibility = View.VISIBLE

                // put checked state according to hashmap information regarding arrayList content
                returnView.findViewById<RadioButton>(R.id.radioButton).isChecked = checkedMap[radioButtonItem]!!

                // re-add click listener
                returnView.findViewById<RadioButton>(R.id.radioButton).setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        // Only a check triggers an update; unchecking the other rows happens
                        // through checkedMap and the rebinding in notifyDataSetChanged.
                        radioButtonCheckChange(radioButtonItem)
                    }
                }

                // The row's RadioButton is appended each time the row is bound.
                radioButtonList.add(returnView.findViewById(R.id.radioButton))

                // handle the "Other" itemIndex
                if (radioButtonItem == context.getString(R.string.sas_transparencyreport_reason_other) && checkedMap[radioButtonItem]!!) {

                    // disable "Send Report" button if the editText is empty
                    alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = otherDetails.isNotEmpty()

                    // show editText
                    returnView.findViewById<EditText>(R.id.detailsEditText).let {
                        it.visibility = View.VISIBLE
                        // A watcher is added each time the "Other" row is bound while checked.
                        it.addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable?) {
                                // Kept in a field so the button state and getSelectedInformation
                                // still have the text after rows are rebound.
                                otherDetails = s?.toString() ?: ""

                            }

                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                                // empty
                            }

                            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                                // enable "Send Report" button only if the editText is not empty
                                alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
                                    !charSequence.isNullOrEmpty()
                            }

                        })
                        it.setOnFocusChangeListener { view, hasFocus ->
                            if (hasFocus) {
                                // Clearing these window flags and forcing the soft input visible
                                // lets the keyboard open for this EditText inside the dialog list.
                                alertDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                                alertDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                                alertDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                            }
                        }
                    }

                } else {
                    // hide editText
                    returnView.findViewById<EditText>(R.id.detailsEditText).visibility = View.GONE
                }

                returnView.findViewById<TextView>(R.id.descriptionTextView).text = radioButtonItem

            }
        }

        return returnView
    }

    /**
     * Get the View count
     */
    override fun getCount(): Int {
        // Row 0 is the description text, so rows 1..size map to contentList[index - 1]; five
        // reasons give six rows.
        return contentList.size + 1
    }

    /**
     * called when radioButton check change (Android only allows one radioButton checked per group)
     * events triggered when a radio button state has been set to "checked"
     *
     * @param itemToCheck The item that should be checked
     */
    private fun radioButtonCheckChange(itemToCheck: String) {
        // uncheck all
        contentList.forEach {
            // Resetting every entry keeps at most one value true, so the rows act as a single
            // radio group.
            checkedMap[it] = false
        }

        // check the selected one
        checkedMap[itemToCheck] = true

        // enable "Send Report" button
        alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true

        // update arrayAdapter information
        notifyDataSetChanged()
    }

    /**
     * return the selected alternatives, "Other" option details included
     */
    fun getSelectedInformation(): String {
        contentList.forEach {
            if (checkedMap[it]!!) {
                // The number is the 1-based position: the third reason gives "3 - <label>", and
                // "Other" gives "5 - <label> - \"details\"".
                var baseResult = "${contentList.indexOf(it) + 1} - $it"

                if (it == context.getString(R.string.sas_transparencyreport_reason_other)) {
                    baseResult += " - \"$otherDetails\""
                }
                return baseResult
            }
        }

        // Empty when nothing is checked.
        return ""
    }

    override fun getItem(index: Int): Any {
        return ""
    }

    override fun getItemId(index: Int): Long {
        return 0
    }
}
