/*
 * Feeds station columns and their fuels into RecyclerViews. Each adapter binds a data item, draws
 * it as selected or not by comparing its position with a selection index the owner sets, and
 * reports clicks through a listener. Changing the selection index does not rebind anything, so the
 * owner must notify the adapter for the new styling to show. Both adapters share one diff callback
 * and one row-styling helper.
 */
package ru.bratanor.shefmobil.domain.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.bratanor.shefmobil.R
import ru.bratanor.shefmobil.databinding.FColumnsListItemBinding
import ru.bratanor.shefmobil.databinding.FFuelsListItemRowBinding
import ru.bratanor.shefmobil.domain.models.ColumnInfoDomain
import ru.bratanor.shefmobil.domain.models.FuelInfoDomain

/**
 * Uses plain equality for both identity and content, so for data classes an item whose fields
 * change counts as removed and re-added, not as changed.
 */
class EqualItemCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}

/**
 * Chooses a background and a text color by the selected flag; both adapters use the fuel row
 * drawables, and every given TextView gets the same color.
 */
fun styleRow(row: View, selected: Boolean, color: Int, selectedColor: Int, vararg texts: TextView) {
    val background = if (selected) R.drawable.f_fuels_list_item_row_selected_bg else R.drawable.f_fuels_list_item_row_bg
    row.background = ContextCompat.getDrawable(row.context, background)
    texts.forEach { it.setTextColor(ContextCompat.getColor(row.context, if (selected) selectedColor else color)) }
}

fun interface StationColumnItemListener {
    fun onClick(column: ColumnInfoDomain, position: Int)
}

class ColumnsListAdapter(private val listener: StationColumnItemListener) :
    ListAdapter<ColumnInfoDomain, ColumnsListAdapter.ColumnViewHolder>(EqualItemCallback()) {
    /**
     * Position drawn as selected; null or a position outside the list leaves every row unselected.
     */
    var selectedPosition: Int? = null

    class ColumnViewHolder(val binding: FColumnsListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ColumnViewHolder(FColumnsListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * Rebinds text, styling and click handler together, so a recycled holder never keeps the look
     * or listener of an earlier item.
     */
    override fun onBindViewHolder(holder: ColumnViewHolder, position: Int) {
        val column = getItem(position)
        holder.binding.columnNumber.text = column.columnNumber
        styleRow(
            holder.binding.root, position == selectedPosition,
            R.color.f_columns_list_item_title, R.color.f_columns_list_item_title_selected, holder.binding.columnNumber
        )
        /**
         * The column is captured at bind time, but the position is read at click time, since items
         * may have moved since binding; it can be NO_POSITION (-1) for a holder being removed.
         */
        holder.binding.root.setOnClickListener { listener.onClick(column, holder.adapterPosition) }
    }
}

fun interface ColumnFuelClickListener {
    fun onClick(fuel: FuelInfoDomain, position: Int)
}

class FuelsListAdapter(private val listener: ColumnFuelClickListener) :
    ListAdapter<FuelInfoDomain, FuelsListAdapter.FuelViewHolder>(EqualItemCallback()) {
    /**
     * Same rule as ColumnsListAdapter.selectedPosition: only read during bind.
     */
    var selectedItemPosition: Int? = null

    class FuelViewHolder(val binding: FFuelsListItemRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FuelViewHolder(FFuelsListItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: FuelViewHolder, position: Int) {
        val fuel = getItem(position)
        holder.binding.fuelTitle.text = fuel.name
        /**
         * A fuel with no price shows an empty price field.
         */
        holder.binding.fuelPrice.text = fuel.price.orEmpty()
        styleRow(
            holder.binding.root, position == selectedItemPosition, R.color.f_fuels_list_item_title,
            R.color.f_fuels_list_item_title_selected, holder.binding.fuelTitle, holder.binding.fuelPrice
        )
        /**
         * Like the column click: the item is the one bound and the position is current at the
         * click.
         */
        holder.binding.root.setOnClickListener { listener.onClick(fuel, holder.adapterPosition) }
    }
}
