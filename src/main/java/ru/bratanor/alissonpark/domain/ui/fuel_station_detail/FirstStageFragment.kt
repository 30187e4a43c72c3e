/*
 * Runs the first step of a fuel station detail flow, where the user picks a pump column and then
 * one of that column's fuels. Everything it shares lives on the parent FuelStationDetailFragment:
 * the navigation args, the view model, the columns list, the current column and fuel, and the
 * stages view pager. Any other host fails the unchecked `parentFragment` casts. Two observers feed
 * data in: the station structure rebuilds the column list, and the fuel prices rewrite prices on
 * that same list. Both then call updateUIWithNewData, which clears both selections, so the user
 * has to choose again after every refresh.
 */
package ru.bratanor.alissonpark.domain.ui.fuel_station_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.yandex.metrica.YandexMetrica
import ru.bratanor.alissonpark.MainActivity
import ru.bratanor.alissonpark.R
import ru.bratanor.alissonpark.data.remote.models_fuels.findFuelById
import ru.bratanor.alissonpark.databinding.FragmentFuelStationDetailFirstStageBinding
import ru.bratanor.alissonpark.domain.adapters.ColumnFuelClickListener
import ru.bratanor.alissonpark.domain.adapters.ColumnsListAdapter
import ru.bratanor.alissonpark.domain.adapters.FuelsListAdapter
import ru.bratanor.alissonpark.domain.adapters.StationColumnItemListener
import ru.bratanor.alissonpark.domain.models.ColumnInfoDomain
import ru.bratanor.alissonpark.domain.models.FuelInfoDomain
import ru.bratanor.alissonpark.utils.killAuth

/**
 * Has no selection state of its own beyond the adapters' highlighted positions; the chosen column
 * and fuel are written straight to the parent.
 */
class FirstStageFragment : Fragment() {

    /**
     * Assigned in onCreateView, so touching it before then throws.
     */
    private lateinit var binding: FragmentFuelStationDetailFirstStageBinding

    /**
     * Both adapters are created by the setup methods, and the observers and click listeners use
     * them, so the setups have to run first.
     */
    private lateinit var columnsAdapter: ColumnsListAdapter
    private lateinit var fuelsAdapter: FuelsListAdapter


    companion object {
        @JvmStatic
        fun newInstance() = FirstStageFragment()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = FragmentFuelStationDetailFirstStageBinding.inflate(inflater, container, false)

        // The address comes from the parent's navigation args, not from the station response.
        binding.address.text = (parentFragment as FuelStationDetailFragment).args.address

        binding.nextButton.setOnClickListener {
            (parentFragment as FuelStationDetailFragment).nextStage()
        }

        // The fuels grid is set up first. The column listener and updateUIWithNewData both touch
        // fuelsAdapter.
        setupFuelsRecycler()
        setupColumnsRecycler()

        // Brings the button in line with whatever column and fuel the parent already holds when
        // this view is created.
        setNextButtonVisibility()
        observeStationStructureChange()
        observeStationFuelPriceChange()

        return binding.root
    }


    private fun setupFuelsRecycler() {
        binding.fuelRecycler.setHasFixedSize(true)
        binding.fuelRecycler.layoutManager = GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false)
        // Highlights by restyling view holders directly: the previous fuel goes back to normal
        // colours and the tapped one gets the selected colours. A view holder is null when its row
        // is not laid out, so those style calls are skipped.
        fuelsAdapter = FuelsListAdapter(ColumnFuelClickListener { item, position ->
            val currentFuelItem = fuelsAdapter.selectedItemPosition?.let { binding.fuelRecycler.findViewHolderForAdapterPosition(it) as? FuelsListAdapter.FuelViewHolder }
            val fuelItem = binding.fuelRecycler.findViewHolderForAdapterPosition(position) as? FuelsListAdapter.FuelViewHolder

            currentFuelItem?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
            currentFuelItem?.binding?.fuelPrice?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title))
            currentFuelItem?.binding?.fuelTitle?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title))

            fuelItem?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
            fuelItem?.binding?.fuelPrice?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title_selected))
            fuelItem?.binding?.fuelTitle?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_fuels_list_item_title_selected))

            fuelsAdapter.selectedItemPosition = position

            (parentFragment as FuelStationDetailFragment).selectedFuel = item

            // The column is read from the parent, where the column listener stored it.
            val selectedColumn = (parentFragment as FuelStationDetailFragment).selectedColumn
            val viewModel: FuelStationDetailViewModel = (parentFragment as FuelStationDetailFragment).viewModel

            // Without a chosen column nothing is sent. With one, e.g. column "3" and fuel id 5,
            // pingColumn receives the station id, "3", 5, the api key and the service from the
            // args.
            if (selectedColumn != null) {
                viewModel.pingColumn(
                    (parentFragment as FuelStationDetailFragment).args.stationId,
                    selectedColumn.columnId,
                    item.id,
                    (parentFragment as FuelStationDetailFragment).args.apiKey,
                    (parentFragment as FuelStationDetailFragment).args.service
                )
            }

            // A column and a fuel are now both set, so the button shows and the parent is told to
            // update its progress.
            setNextButtonVisibility()
            (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()
        })

        binding.fuelRecycler.adapter = fuelsAdapter
        binding.fuelRecycler.isNestedScrollingEnabled = false
    }

    private fun setupColumnsRecycler() {
        binding.columnRecycler.setHasFixedSize(true)

        binding.columnRecycler.layoutManager = GridLayoutManager(requireContext(), 5, GridLayoutManager.VERTICAL, false)

        // Picking a column restyles the old and new column cells the same way fuels are restyled,
        // then shows the fuel grid filled with that column's fuels.
        columnsAdapter = ColumnsListAdapter(StationColumnItemListener { item, index ->
            val currentColumnItem = columnsAdapter.selectedPosition?.let { binding.columnRecycler.findViewHolderForAdapterPosition(it) as? ColumnsListAdapter.ColumnViewHolder }
            val columnItem = binding.columnRecycler.findViewHolderForAdapterPosition(index) as? ColumnsListAdapter.ColumnViewHolder

            currentColumnItem?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
            currentColumnItem?.binding?.columnNumber?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_columns_list_item_title))

            columnItem?.binding?.root?.background = ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
            columnItem?.binding?.columnNumber?.setTextColor(ContextCompat.getColor(requireContext(), R.color.f_columns_list_item_title_selected))

            showFuelRelatedViews()

            // The old fuel highlight points at the previous column's list, so it is dropped, and
            // the grid is emptied before the new fuels are submitted.
            fuelsAdapter.selectedItemPosition = null
            fuelsAdapter.submitList(null)
            fuelsAdapter.submitList(item.fuels)

            columnsAdapter.selectedPosition = index
            binding.fuelLabel.requestLayout()
            binding.fuelLabel.invalidate()
            binding.fuelRecycler.requestLayout()
            binding.fuelRecycler.invalidate()

            (parentFragment as FuelStationDetailFragment).selectedFuel = null
            (parentFragment as FuelStationDetailFragment).selectedColumn = item
            setNextButtonVisibility()

            (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()
        })

        binding.columnRecycler.adapter = columnsAdapter
        binding.columnRecycler.isNestedScrollingEnabled = false
    }


    /**
     * Needs both a column and a fuel. With only a column chosen, the button is GONE and swiping in
     * the parent pager is also disabled, so the user cannot move to the next stage either way.
     */
    private fun setNextButtonVisibility() {
        val selectedColumn = (parentFragment as FuelStationDetailFragment).selectedColumn
        val selectedFuel = (parentFragment as FuelStationDetailFragment).selectedFuel
        binding.nextButton.visibility = if (selectedFuel == null || selectedColumn == null) {
            View.GONE
        } else {
            View.VISIBLE
        }

        (parentFragment as FuelStationDetailFragment).binding.stagesViewPager.isUserInputEnabled =
            selectedFuel != null && selectedColumn != null
    }


    private fun showFuelRelatedViews() {
        binding.fuelLabel.visibility = View.VISIBLE
        binding.fuelRecycler.visibility = View.VISIBLE
    }

    /**
     * Stays hidden until a column is tapped, since there are no fuels to list before then.
     */
    private fun hideFuelRelatedViews() {
        binding.fuelLabel.visibility = View.GONE
        binding.fuelRecycler.visibility = View.GONE
    }


    /**
     * Handles only non-null responses with code 200 and a body; anything else leaves the current
     * list and UI as they are.
     */
    private fun observeStationStructureChange() {
        (parentFragment as FuelStationDetailFragment).viewModel.stationStructure.observe(this.viewLifecycleOwner) { response ->
            if (response != null) {
                val result = response.response
                if (result != null && response.code == 200) {

                    (parentFragment as FuelStationDetailFragment).columns.clear()

                    // Rebuilds the parent's shared columns list in place. Ids, numbers and prices
                    // are turned into strings, e.g. column number 2 becomes "2".
                    for (column in result) {
                        (parentFragment as FuelStationDetailFragment).columns.add(
                            ColumnInfoDomain(
                                column.columnId.toString(),
                                column.columnNumber.toString(),
                                column.columnLocked,
                                column.postpay,
                                column.products.map {
                                    FuelInfoDomain(it.productId, it.productName, it.productPrice.toString())
                                }
                            )
                        )
                    }

                    // Hands over the parent's own list, which the price observer later edits.
                    updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)
                }
            }
        }
    }


    /**
     * Clears everything for a fresh pick: parent selections, adapter highlights and both lists.
     * The columns are resubmitted, the fuel grid is hidden and the button is updated.
     */
    private fun updateUIWithNewData(newData: List<ColumnInfoDomain>) {
        (parentFragment as FuelStationDetailFragment).selectedFuel = null
        (parentFragment as FuelStationDetailFragment).selectedColumn = null

        columnsAdapter.selectedPosition = null
        fuelsAdapter.selectedItemPosition = null

        // Emptying both lists first means the grids are refilled from newData and not compared
        // with the old items.
        fuelsAdapter.submitList(null)
        columnsAdapter.submitList(null)

        columnsAdapter.submitList(newData)
        binding.columnRecycler.requestLayout()
        binding.columnRecycler.invalidate()

        hideFuelRelatedViews()

        setNextButtonVisibility()
    }


    private fun observeStationFuelPriceChange() {
        (parentFragment as FuelStationDetailFragment).viewModel.stationFuelPrices.observe(this.viewLifecycleOwner) { response ->
            if (response != null) {
                // A 401 ends the session. It shows a toast, reports the event to AppMetrica, runs
                // killAuth on the "preferences" store, starts MainActivity and finishes the
                // current activity.
                if (response.code == 401) {
                    val sharedPreferences = (activity as AppCompatActivity).getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    Toast.makeText(requireContext(), getString(R.string.kill_auth_toast), Toast.LENGTH_SHORT).show()
                    YandexMetrica.reportEvent(getString(R.string.kill_auth_toast))
                    killAuth(sharedPreferences)
                    startActivity(Intent(requireContext(), MainActivity::class.java))
                    (activity as AppCompatActivity).finish()
                } else {
                    val result = response.response
                    if (result != null && response.code == 200) {
                        // Walks every fuel of every column and looks its id up in the price
                        // result. A fuel with no match gets a null price. The FuelInfoDomain
                        // objects are changed in place.
                        for (column in (parentFragment as FuelStationDetailFragment).columns) {
                            for (fuel in column.fuels) {
                                val valueFuel = findFuelById(result, fuel.id)
                                fuel.price = valueFuel?.price
                            }
                        }

                        // The same reset runs after a price update, so any selection made before
                        // the prices arrived is cleared.
                        updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)
                    }
                }
            }
        }
    }
}
