/*
 * Lists the placements of a single category in a RecyclerView, with a header row at position 0
 * showing the category's name and description and one row per placement after it. Row count and
 * binding both read category.placements directly, so adapter position n shows placements[n - 1].
 * Every placement row uses the category's icon name, not a per-placement icon. The view type
 * decides which layout is inflated, which configure method runs on bind, and whether the row
 * reports clicks to itemClickListener, which receives the index into placements.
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
import com.smartadserver.android.showcase.model.ShowcasePlacement

/**
 * Placement list Array adapter.
 *
 * @param context
 * @param category
 * @param itemClickListener
 */
class ShowcasePlacementListAdapter(private val context: Context, private val category : ShowcaseCategory, private val itemClickListener: ItemClickListener) : RecyclerView.Adapter<ShowcasePlacementListAdapter.ViewHolder>() {

    /**
     * Type 0 is the header at position 0; type 1 covers every placement row.
     */
    private var viewTypeHeader = 0
    private val viewTypeItem = 1

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = if (viewType == viewTypeHeader) {
            inflater.inflate(R.layout.showcase_recycler_view_header_cell, parent, false)
        } else {
            inflater.inflate(R.layout.showcase_recycler_view_placement_cell_layout, parent, false)
        }

        return ViewHolder(view, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) viewTypeHeader else viewTypeItem
    }

    override fun getItemCount(): Int {
        // One row per placement plus the header, so a category with three placements gives four
        // rows.
        return category.placements.size + 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Dispatching on the same view type that chose the layout ensures each holder only looks
        // up views its inflated layout contains.
        when (getItemViewType(position)) {
            viewTypeHeader -> holder.configureHeaderLayout(category.name, category.description)
            // All placement rows share category.icon, so they show the same icon.
            viewTypeItem -> holder.configureItemLayout(category.placements[position - 1], category.icon)
        }
    }

    /**
     * Interface to react to item selection.
     */
    interface ItemClickListener {
        fun onItemClick(itemView: View, position: Int)
    }

    /**
     * Placement list's view holder.
     *
     * @constructor
     *
     * @param itemView
     * @param viewType
     */
    inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        init {
            if (viewType == viewTypeItem) {
                // Header rows get no listener; for item rows, adapter position 1 is reported as 0,
                // an index into category.placements.
                itemView.setOnClickListener { itemClickListener.onItemClick(itemView, adapterPosition - 1) }
            }
        }

        /**
         * Configure view's header layout.
         *
         * @param title Header title.
         * @param description Header description.
         */
        fun configureHeaderLayout(title: String, description: String) {
            itemView.findViewById<TextView>(R.id.headerTitleTextView).text = title
            itemView.findViewById<TextView>(R.id.headerDescriptionTextView).text = description
        }

        /**
         * Configure view's layout.
         *
         * @param placement Placement item.
         */
        fun configureItemLayout(placement : ShowcasePlacement, iconName : String) {
            itemView.findViewById<TextView>(R.id.placementNameTextView).text = placement.name
            itemView.findViewById<TextView>(R.id.placementDescriptionTextView).text = placement.description

            // Define category icon to use.
            when (iconName) {
                "seemore" -> itemView.findViewById<ImageView>(R.id.iconImageView).setBackgroundResource(R.drawable.ic_seemore)
                "video" -> itemView.findViewById<ImageView>(R.id.iconImageView).setBackgroundResource(R.drawable.ic_video)
                else -> itemView.findViewById<ImageView>(R.id.iconImageView).setBackgroundResource(R.drawable.ic_web) // Default value for unknown icon name.
            }
        }
    }
}
