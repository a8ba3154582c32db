/*
 * Presents the parts of a QR scan result (a placement, a base URL and a consent string) as
 * checkable rows, and reports which parts the user kept. The contentList holds only the non-null
 * parts, in a fixed order. The checkedMap holds a checkbox state for all three content types,
 * present or not. getView binds each row and writes checkbox clicks back into checkedMap. The
 * caller then reads getChoices to get the checked parts with their values.
 */
package com.smartadserver.android.showcase.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView

import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.model.ShowcasePlacement
import com.smartadserver.android.showcase.qrcode.QrCodeManager.ScannerResult.ContentType
import com.smartadserver.android.showcase.qrcode.QrCodeManager.ScannerResult.PlacementSuccess

class ScannerMultiChoiceAdapter(
        private val context: Context,
        private val scannerResult: PlacementSuccess) : BaseAdapter() {

    /**
     * Rows appear in the order placement, base URL, consent string, and a null part gets no row,
     * so a row index does not map to a fixed type; with only a base URL and a consent string,
     * index 0 is BaseUrl.
     */
    private val contentList: ArrayList<Pair<ContentType, Any?>> by lazy {
        val result = ArrayList<Pair<ContentType, Any?>>()
        if (scannerResult.placement != null)
            result.add(Pair(ContentType.Placement, scannerResult.placement))

        if (scannerResult.baseUrlString != null)
            result.add(Pair(ContentType.BaseUrl, scannerResult.baseUrlString))

        if (scannerResult.consentString != null)
            result.add(Pair(ContentType.ConsentString, scannerResult.consentString))

        result
    }

    /**
     * All three keys are always present, which the non-null assertions in getView and getChoices
     * rely on.
     */
    private val checkedMap: HashMap<ContentType, Boolean> by lazy {
        val result = HashMap<ContentType, Boolean>()

        // only the placement is pre-checked, and only when present
        result.put(ContentType.Placement, scannerResult.placement != null)
        result.put(ContentType.BaseUrl, false)
        result.put(ContentType.ConsentString, false)

        result
    }

    override fun getView(index: Int, convertView: View?, parentView: ViewGroup): View {
        var view = convertView

        if (view == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.alert_dialog_scanner_result_item, parentView, false)
        }

        view.findViewById<TextView>(R.id.titleTextView).text = contentList[index].first.title
        // A placement row shows its ids joined by " / ". Any other row shows the stored value's
        // toString.
        view.findViewById<TextView>(R.id.previewTextView).text = if (contentList[index].first == ContentType.Placement) {
            val pl = contentList[index].second as ShowcasePlacement
            "${pl.siteId} / ${pl.pageId} / ${pl.formatId} / ${pl.target}"
        } else {
            contentList[index].second.toString()
        }

        view.findViewById<CheckBox>(R.id.checkBox).isChecked = checkedMap[contentList[index].first]!!
        // A new listener replaces the old one on each bind, so a recycled view updates the entry
        // of the row it currently shows.
        view.findViewById<CheckBox>(R.id.checkBox).setOnClickListener {
            checkedMap[contentList[index].first] = view.findViewById<CheckBox>(R.id.checkBox).isChecked
        }

        return view
    }

    override fun getItem(index: Int): Any {
        return contentList[index]
    }

    override fun getItemId(index: Int): Long {
        // The id comes from the Pair's hashCode, so it depends on both the content type and the
        // value.
        return contentList[index].hashCode().toLong()
    }

    override fun getCount(): Int {
        return contentList.size
    }

    /**
     * Only checked types are returned. Absent parts have no row to check, and only a present
     * placement starts checked, so every returned type comes from the scan result.
     */
    fun getChoices(): HashMap<ContentType, Any?> {
        val result = HashMap<ContentType, Any?>()

        if (checkedMap[ContentType.Placement]!!) result[ContentType.Placement] = scannerResult.placement
        if (checkedMap[ContentType.BaseUrl]!!) result[ContentType.BaseUrl] = scannerResult.baseUrlString
        if (checkedMap[ContentType.ConsentString]!!) result[ContentType.ConsentString] = scannerResult.consentString

        return result
    }
}
