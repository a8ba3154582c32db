/*
 * Fills a RecyclerView content cell's single TextView with one of two text and colour pairs,
 * chosen by a first-row flag from the caller, using the Context passed in at construction to
 * resolve the resources.
 */
package com.smartadserver.android.showcase.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.smartadserver.android.showcase.R

/**
 * View holder for the content cells
 */
class ContentViewHolder(itemView: View, private val context: Context) : RecyclerView.ViewHolder(itemView) {

    /**
     * Configure the cell text according to whether it is the first row
     */
    fun configureText(isFirstRow: Boolean) {
        // Each branch sets both text and colour, so a recycled holder never keeps the previous
        // row's styling.
        if (isFirstRow) {
            itemView.findViewById<TextView>(R.id.textView).text = context.getString(R.string.content_cell_first_row_text)
            itemView.findViewById<TextView>(R.id.textView).setTextColor(context.getColor(R.color.subtitleTextColor))
        } else {
            itemView.findViewById<TextView>(R.id.textView).text = context.getString(R.string.content_cell_default_text)
            itemView.findViewById<TextView>(R.id.textView).setTextColor(context.getColor(R.color.placeholderTextColor))
        }
    }

}
