/*
 * Hand-written view bindings. Each class looks up its views by id once, when it is built on an
 * inflated root. Its companion object is a BindingInflater, so callers write Xxx.inflate(inflater,
 * parent, attach) to inflate the layout and bind it in one step.
 */
package ru.bratanor.alissonpark.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ru.bratanor.alissonpark.R

/**
 * The !! turns a missing id into a NullPointerException while the binding is built, not when the
 * view is first used.
 */
private fun <T : View> View.find(id: Int) = findViewById<T>(id)!!

open class BindingInflater<T>(private val layout: Int, private val bind: (View) -> T) {
    /**
     * With attachToParent true and a non-null parent, LayoutInflater returns the parent, so bind
     * and root then get the parent rather than the layout's own root.
     */
    fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = bind(inflater.inflate(layout, parent, attachToParent))
}

class FragmentFuelStationDetailBinding(val root: View) {
    val firstStageProgress = root.find<ProgressBar>(R.id.first_stage_progress)
    val stagesViewPager = root.find<ViewPager2>(R.id.stages_view_pager)

    /**
     * The constructor reference is the bind step, so FragmentFuelStationDetailBinding.inflate(...)
     * returns a ready binding.
     */
    companion object : BindingInflater<FragmentFuelStationDetailBinding>(R.layout.fragment_fuel_station_detail, ::FragmentFuelStationDetailBinding)
}

class FragmentFuelStationDetailFirstStageBinding(val root: View) {
    val address = root.find<TextView>(R.id.address)
    val columnRecycler = root.find<RecyclerView>(R.id.column_recycler)
    val fuelLabel = root.find<TextView>(R.id.fuel_label)
    val fuelRecycler = root.find<RecyclerView>(R.id.fuel_recycler)
    val nextButton = root.find<Button>(R.id.next_button)

    companion object : BindingInflater<FragmentFuelStationDetailFirstStageBinding>(R.layout.fragment_fuel_station_detail_first_stage, ::FragmentFuelStationDetailFirstStageBinding)
}

class ColumnsListItemBinding(val root: View) {
    val columnNumber = root.find<TextView>(R.id.column_number)

    companion object : BindingInflater<ColumnsListItemBinding>(R.layout.columns_list_item, ::ColumnsListItemBinding)
}

class FuelsListItemBinding(val root: View) {
    val fuelTitle = root.find<TextView>(R.id.fuel_title)
    val fuelPrice = root.find<TextView>(R.id.fuel_price)

    companion object : BindingInflater<FuelsListItemBinding>(R.layout.fuels_list_item, ::FuelsListItemBinding)
}
