/*
 * RecyclerView list adapters for a station's columns and a column's fuels. Each adapter keeps a
 * nullable selected position that is set from outside. On bind, the row at that position gets the
 * selected background and title color, and the other rows get the plain ones. A row click hands
 * the listener the item and its current adapter position. List diffs come from EqualItemCallback.
 */
package ru.bratanor.alissonpark.domain.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.bratanor.alissonpark.R
import ru.bratanor.alissonpark.databinding.ColumnsListItemBinding
import ru.bratanor.alissonpark.databinding.FuelsListItemBinding
import ru.bratanor.alissonpark.domain.models.ColumnInfoDomain
import ru.bratanor.alissonpark.domain.models.FuelInfoDomain

class StationColumnItemListener(val onClick: (item: ColumnInfoDomain, position: Int) -> Unit)

class ColumnFuelClickListener(val onClick: (item: FuelInfoDomain, position: Int) -> Unit)

/**
 * Both checks use equals. ColumnInfoDomain and FuelInfoDomain are plain classes, so equals is
 * identity, and a list rebuilt from new objects counts every row as replaced.
 */
class EqualItemCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}

/**
 * The color arguments are resource ids, resolved here through context.getColor. Every title passed
 * in gets the same color.
 */
private fun View.showSelected(selected: Boolean, titleColor: Int, selectedTitleColor: Int, vararg titles: TextView) {
    background = context.getDrawable(if (selected) R.drawable.f_fuels_list_item_row_selected_bg else R.drawable.f_fuels_list_item_row_bg)
    titles.forEach { it.setTextColor(context.getColor(if (selected) selectedTitleColor else titleColor)) }
}

class ColumnsListAdapter(private val listener: StationColumnItemListener) :
    ListAdapter<ColumnInfoDomain, ColumnsListAdapter.ColumnViewHolder>(EqualItemCallback()) {

    /**
     * Null means no row is selected. Changing this value does not redraw anything: a row shows the
     * new state only when it is bound again.
     */
    var selectedPosition: Int? = null

    class ColumnViewHolder(val binding: ColumnsListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ColumnViewHolder(ColumnsListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ColumnViewHolder, position: Int) = with(holder.binding) {
        root.showSelected(position == selectedPosition, R.color.f_columns_list_item_title, R.color.f_columns_list_item_title_selected, columnNumber)
        columnNumber.text = getItem(position).columnNumber
        /**
         * Reads adapterPosition at click time instead of the bound position, so a row shifted by
         * later list updates still reports its present index.
         */
        root.setOnClickListener { listener.onClick(getItem(holder.adapterPosition), holder.adapterPosition) }
    }
}

class FuelsListAdapter(private val listener: ColumnFuelClickListener) :
    ListAdapter<FuelInfoDomain, FuelsListAdapter.FuelViewHolder>(EqualItemCallback()) {

    /**
     * Same rule as selectedPosition in ColumnsListAdapter.
     */
    var selectedItemPosition: Int? = null

    class FuelViewHolder(val binding: FuelsListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FuelViewHolder(FuelsListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: FuelViewHolder, position: Int) = with(holder.binding) {
        /**
         * Both the title and the price take the selection color.
         */
        root.showSelected(position == selectedItemPosition, R.color.f_fuels_list_item_title, R.color.f_fuels_list_item_title_selected, fuelTitle, fuelPrice)
        fuelTitle.text = getItem(position).title
        fuelPrice.text = getItem(position).price
        root.setOnClickListener { listener.onClick(getItem(holder.adapterPosition), holder.adapterPosition) }
    }
}
