package ru.bratanor.alissonpark.domain.ui.fuel_station_detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import ru.bratanor.alissonpark.R
import ru.bratanor.alissonpark.databinding.FragmentFuelStationDetailBinding
import ru.bratanor.alissonpark.domain.models.ColumnInfoDomain
import ru.bratanor.alissonpark.domain.models.FuelInfoDomain

// As safe-args would give them from the fragment's arguments.
class FuelStationDetailFragmentArgs(bundle: Bundle) {
    val stationId = bundle.getString("stationId")!!
    val address = bundle.getString("address")!!
    val apiKey = bundle.getString("apiKey")!!
    val service = bundle.getString("service")!!
}

class FuelStationDetailFragment : Fragment() {

    val args by lazy { FuelStationDetailFragmentArgs(requireArguments()) }
    lateinit var binding: FragmentFuelStationDetailBinding
    val viewModel by lazy { ViewModelProvider(this).get(FuelStationDetailViewModel::class.java) }

    val columns = mutableListOf<ColumnInfoDomain>()
    var selectedColumn: ColumnInfoDomain? = null
    var selectedFuel: FuelInfoDomain? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFuelStationDetailBinding.inflate(inflater, container, false)
        binding.stagesViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int) = if (position == 0) FirstStageFragment.newInstance() else SecondStageFragment()
        }
        viewModel.getStationStructure(args)
        viewModel.getStationFuelPrices(args)
        return binding.root
    }

    fun nextStage() {
        binding.stagesViewPager.currentItem = 1
    }

    fun progressFirstStageStatus() {
        binding.firstStageProgress.progress = listOfNotNull(selectedColumn, selectedFuel).size
    }
}

// The next stage: shows the choice made on the first.
class SecondStageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = TextView(inflater.context)

    override fun onResume() {
        super.onResume()
        val parent = parentFragment as FuelStationDetailFragment
        (view as TextView).text = getString(R.string.second_stage_choice, parent.selectedColumn?.columnNumber, parent.selectedFuel?.title, parent.selectedFuel?.price)
    }
}
