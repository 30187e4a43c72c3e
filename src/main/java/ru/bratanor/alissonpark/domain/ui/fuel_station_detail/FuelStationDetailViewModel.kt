package ru.bratanor.alissonpark.domain.ui.fuel_station_detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import ru.bratanor.alissonpark.R
import ru.bratanor.alissonpark.data.remote.models_fuels.FuelPrice
import ru.bratanor.alissonpark.data.remote.models_fuels.StationColumn
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class ApiResponse<T>(val code: Int, val response: T?)

class FuelStationDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val stationsUrl = application.getString(R.string.api_base_url) + "stations/"

    // One thread, so the answers come in the order of the requests.
    private val executor = Executors.newSingleThreadExecutor()

    val stationStructure = MutableLiveData<ApiResponse<Array<StationColumn>>>()
    val stationFuelPrices = MutableLiveData<ApiResponse<Array<FuelPrice>>>()

    fun getStationStructure(args: FuelStationDetailFragmentArgs) =
        request("${args.stationId}/structure?key=${args.apiKey}&service=${args.service}", stationStructure)

    fun getStationFuelPrices(args: FuelStationDetailFragmentArgs) =
        request("${args.stationId}/prices?key=${args.apiKey}&service=${args.service}", stationFuelPrices)

    fun pingColumn(stationId: String, columnId: String, fuelId: String, apiKey: String, service: String) =
        request<Any>("$stationId/columns/$columnId/ping?fuel=$fuelId&key=$apiKey&service=$service", null)

    private inline fun <reified T> request(path: String, result: MutableLiveData<ApiResponse<T>>?) = executor.execute {
        val connection = URL(stationsUrl + path).openConnection() as HttpURLConnection
        val body = if (connection.responseCode == 200) Gson().fromJson(connection.inputStream.reader(), T::class.java) else null
        result?.postValue(ApiResponse(connection.responseCode, body))
    }
}
