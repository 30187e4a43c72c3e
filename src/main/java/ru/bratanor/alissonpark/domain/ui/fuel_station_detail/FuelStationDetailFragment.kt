/*
 * Shows one station as a two-page ViewPager2 of stage fragments, backed by a ViewModel that
 * fetches the station's structure and prices. The ViewModel runs each HTTP request on one worker
 * thread and posts the status code and parsed body to LiveData. The host fragment holds the chosen
 * column and fuel, which the pages read. nextStage and progressFirstStageStatus turn those choices
 * into the current page and the progress bar.
 */
package ru.bratanor.alissonpark.domain.ui.fuel_station_detail

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.gson.Gson
import ru.bratanor.alissonpark.R
import ru.bratanor.alissonpark.data.remote.models_fuels.FuelPrice
import ru.bratanor.alissonpark.data.remote.models_fuels.StationColumn
import ru.bratanor.alissonpark.databinding.FragmentFuelStationDetailBinding
import ru.bratanor.alissonpark.domain.models.ColumnInfoDomain
import ru.bratanor.alissonpark.domain.models.FuelInfoDomain
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class FuelStationDetailFragmentArgs(bundle: Bundle) {
    val stationId = bundle.getString("stationId")!!
    val address = bundle.getString("address")!!
    val apiKey = bundle.getString("apiKey")!!
    val service = bundle.getString("service")!!
}

class FuelStationDetailFragment : Fragment() {

    /**
     * Lazy, because requireArguments only works once the arguments are set, not while the fragment
     * is being constructed.
     */
    val args by lazy { FuelStationDetailFragmentArgs(requireArguments()) }
    lateinit var binding: FragmentFuelStationDetailBinding
    val viewModel by lazy { ViewModelProvider(this)[FuelStationDetailViewModel::class.java] }

    val columns = mutableListOf<ColumnInfoDomain>()
    var selectedColumn: ColumnInfoDomain? = null
    var selectedFuel: FuelInfoDomain? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFuelStationDetailBinding.inflate(inflater, container, false)
        // FragmentStateAdapter(this) makes the pages child fragments of this fragment, which
        // SecondStageFragment relies on through parentFragment.
        binding.stagesViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int) = if (position == 0) FirstStageFragment.newInstance() else SecondStageFragment()
        }
        // Loading starts only while no structure answer is held, so a rebuilt view reuses the
        // answers the fragment-scoped ViewModel already has.
        if (viewModel.stationStructure.value == null) viewModel.loadStation(args)
        return binding.root
    }

    fun nextStage() {
        binding.stagesViewPager.currentItem = 1
    }

    fun progressFirstStageStatus() {
        // Progress counts the choices made: no choice gives 0, a column alone gives 1, and a
        // column plus a fuel gives 2.
        binding.firstStageProgress.progress = listOfNotNull(selectedColumn, selectedFuel).size
    }
}

class SecondStageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = TextView(inflater.context)

    /**
     * ViewPager2 resumes only the page on screen, so this text is rebuilt from the parent's
     * current choices each time the page is shown. A missing choice goes into the format as null.
     */
    override fun onResume() {
        super.onResume()
        val parent = parentFragment as FuelStationDetailFragment
        (view as TextView).text = getString(R.string.second_stage_choice, parent.selectedColumn?.columnNumber, parent.selectedFuel?.title)
    }
}

class ApiResponse<T>(val code: Int, val response: T?)

class FuelStationDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val baseUrl = application.getString(R.string.api_base_url)

    // One thread keeps the answers in order.
    private val executor = Executors.newSingleThreadExecutor()

    val stationStructure = MutableLiveData<ApiResponse<Array<StationColumn>>>()
    val stationFuelPrices = MutableLiveData<ApiResponse<Array<FuelPrice>>>()

    /**
     * The single worker runs the structure request before the prices request, so this call posts
     * the structure answer first. For example, stationId 7, key demo-key and service app give the
     * path 7/structure?key=demo-key&service=app.
     */
    fun loadStation(args: FuelStationDetailFragmentArgs) = with(args) {
        request("$stationId/structure?key=$apiKey&service=$service", stationStructure)
        request("$stationId/prices?key=$apiKey&service=$service", stationFuelPrices)
    }

    fun pingColumn(stationId: String, columnId: String, fuelId: String, apiKey: String, service: String) =
        request<Any>("$stationId/columns/$columnId/ping?fuel=$fuelId&key=$apiKey&service=$service", null)

    /**
     * Inline and reified, so T::class.java names the real array type for Gson. Reading
     * responseCode sends the request. A status other than 200 still posts its code, with a null
     * body, so observers can tell failures such as 404 apart.
     */
    private inline fun <reified T> request(path: String, result: MutableLiveData<ApiResponse<T>>?) = executor.execute {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        val body = if (connection.responseCode == 200) Gson().fromJson(connection.inputStream.reader(), T::class.java) else null
        result?.postValue(ApiResponse(connection.responseCode, body))
    }
}
