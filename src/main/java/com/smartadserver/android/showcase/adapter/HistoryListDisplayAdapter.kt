/*
 * Shows a list of past placements in a RecyclerView, one row per entry, read by position on every
 * bind. Each row gets the entry's timestamp as a localized date and time, its site, page and
 * format IDs, its targeting string and a readable ad type. A tap on a row hands that entry to the
 * click callback. The adapter never changes the list, so the caller owns it and must notify the
 * adapter after altering it.
 */
package com.smartadserver.android.showcase.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.model.HistoryPlacement
import com.smartadserver.android.showcase.model.ShowcasePlacement
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale

class HistoryListDisplayAdapter(
    private val context: Context,
    private val historyList: ArrayList<HistoryPlacement>,
    private val clickListener: (HistoryPlacement) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created on the first onCreateViewHolder call and reused for every row after that.
     */
    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =  inflater.inflate(R.layout.list_history_display_cell, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val historyItem = historyList[position]

        // Build display date
        val nf = DecimalFormat("00")
        val textView = holder.itemView.findViewById<TextView>(R.id.timestampTextView)
        // Arguments go in this order: long weekday name, day of month, short month name, year,
        // then the padded hour, minute and second strings, so the placeholders in the string
        // resource must follow the same order and types.
        textView.text = String.format(context.resources.getString(R.string.history_display_date), historyItem.timestamp.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()), historyItem.timestamp.get(Calendar.DAY_OF_MONTH), historyItem.timestamp.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()), historyItem.timestamp.get(Calendar.YEAR), nf.format(historyItem.timestamp.get(Calendar.HOUR_OF_DAY).toLong()), nf.format(historyItem.timestamp.get(Calendar.MINUTE).toLong()), nf.format(historyItem.timestamp.get(Calendar.SECOND).toLong()))

        val placementTextView = holder.itemView.findViewById<TextView>(R.id.placementTextView)
        placementTextView.text = String.format(context.resources.getString(R.string.history_display_placement), historyItem.showcasePlacement.siteId, historyItem.showcasePlacement.pageId, historyItem.showcasePlacement.formatId)

        val targetingTextView = holder.itemView.findViewById<TextView>(R.id.targetingEditText)
        targetingTextView.text = String.format(context.resources.getString(R.string.history_display_targeting), historyItem.showcasePlacement.target)

        val adTypeTextView = holder.itemView.findViewById<TextView>(R.id.adTypeEditText)
        // Any value other than banner, interstitial or rewarded, including an unknown one, is
        // shown as "Native Ad".
        val type: String = when (historyItem.showcasePlacement.type) {
            ShowcasePlacement.Type.BANNER.value -> "Banner"
            ShowcasePlacement.Type.INTERSTITIAL.value -> "Interstitial"
            ShowcasePlacement.Type.REWARDED.value -> "Rewarded Video"
            else -> "Native Ad"
        }
        adTypeTextView.text = String.format(context.resources.getString(R.string.history_display_adtype), type)

        // click listener to play history item
        holder.itemView.setOnClickListener { clickListener(historyItem) }

    }

    /**
     * A plain holder, so onBindViewHolder looks its views up with findViewById on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
