/*
 * Feeds a RecyclerView with one header row followed by one row per entry of categories, so adapter
 * position 0 is always the header and position n shows categories[n - 1]. The view type chosen in
 * getItemViewType picks the layout in onCreateViewHolder and decides in ViewHolder's init whether
 * a click listener is attached. Item clicks reach itemClickListener as an index into categories,
 * not as an adapter position. Assigning categories triggers no refresh by itself; the list is only
 * read when the RecyclerView asks for the count or binds a row.
 */
package com.smartadserver.android.showcase.showcase.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.smartadserver.android.showcase.R
import com.smartadserver.android.showcase.model.ShowcaseCategory

/**
 * Category list Array adapter.
 *
 * @param context
 * @param itemClickListener
 */
internal class ShowcaseCategoryListAdapter(private val context: Context, private val itemClickListener: ItemClickListener) : RecyclerView.Adapter<ShowcaseCategoryListAdapter.ViewHolder>() {

    /**
     * View type 0 marks the single header row at position 0; type 1 is used for every later row.
     */
    private var viewTypeHeader = 0
    private val viewTypeItem = 1

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    var categories: List<ShowcaseCategory> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = if (viewType == viewTypeHeader) {
            inflater.inflate(R.layout.showcase_recycler_view_header_cell, parent, false)
        } else {
            inflater.inflate(R.layout.showcase_recycler_view_category_cell_layout, parent, false)
        }

        return ViewHolder(view, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) viewTypeHeader else viewTypeItem
    }

    override fun getItemCount(): Int {
        // The extra one is the header row, so an empty categories list still yields one row, the
        // header alone.
        return categories.size + 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The header cell is left unbound here, while position 3, for example, binds
        // categories[2].
        if (position > 0) {
            holder.configureLayout(categories[position-1])
        }
    }

    /**
     * Interface to react to item selection.
     */
    interface ItemClickListener {
        fun onItemClick(itemView: View, position: Int)
    }

    /**
     * Category list's view holder.
     *
     * @constructor
     *
     * @param itemView
     * @param viewType
     */
    inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        init {
            if (viewType == viewTypeItem) {
                // Only item rows get a listener, so header taps never reach itemClickListener;
                // adapter position 1 is reported as 0 to match the categories index.
                itemView.setOnClickListener { itemClickListener.onItemClick(itemView, adapterPosition - 1) }
            }
        }

        /**
         * Configure view's layout.
         *
         * @param category Category item.
         */
        fun configureLayout(category: ShowcaseCategory) {
            // The icon is picked by exact string match on category.icon, so any other spelling or
            // case gets the web icon.
            itemView.findViewById<TextView>(R.id.nameTextView).text = category.name

            // Define category icon to use.
            when (category.icon) {
                "seemore" -> itemView.findViewById<ImageView>(R.id.iconImageView).setBackgroundResource(R.drawable.ic_seemore)
                "video" -> itemView.findViewById<ImageView>(R.id.iconImageView).setBackgroundResource(R.drawable.ic_video)
                else -> itemView.findViewById<ImageView>(R.id.iconImageView).setBackgroundResource(R.drawable.ic_web) // Default value for unknown icon name.
            }

        }
    }
}
