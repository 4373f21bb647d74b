/*
 * Runs the station API calls off the main thread and publishes their results to the fragment. Each
 * public call starts a new thread that makes blocking Retrofit calls in order and posts a
 * ServerResponse to LiveData; an IOException ends that thread quietly, so later steps in the same
 * call never run. The Retrofit client is built once per view model from the server_url resource.
 */
package ru.bratanor.shefmobil.domain.ui.fuel_station_detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.bratanor.shefmobil.R
import ru.bratanor.shefmobil.data.remote.ServerResponse
import ru.bratanor.shefmobil.data.remote.StationApi
import java.io.IOException
import kotlin.concurrent.thread

class FuelStationDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val api = Retrofit.Builder().baseUrl(application.getString(R.string.server_url))
        .addConverterFactory(GsonConverterFactory.create()).build().create(StationApi::class.java)
    /**
     * postValue is used because the values are set from worker threads; observers see them later
     * on the main looper, and the structure is always posted before the prices.
     */
    val stationStructure = MutableLiveData<ServerResponse>()
    val stationFuelPrices = MutableLiveData<ServerResponse>()

    /**
     * Structure then prices, one after the other on one thread; if the structure call throws an
     * IOException, prices are never requested.
     */
    fun loadStation(stationId: String?, apiKey: String?, service: String?) = request {
        val structure = api.structure(stationId, apiKey, service).execute()
        stationStructure.postValue(ServerResponse(structure.code(), structure.body()))
        val prices = api.prices(stationId, apiKey, service).execute()
        stationFuelPrices.postValue(ServerResponse(prices.code(), prices.body()))
    }

    /**
     * Fire-and-forget: the response is neither checked nor posted.
     */
    fun pingColumn(stationId: String?, columnId: String, fuelId: String, apiKey: String?, service: String?) =
        request { api.ping(stationId, columnId, fuelId, apiKey, service).execute() }

    /**
     * `thread { }` starts the thread at once and returns it; only IOException is caught, so any
     * other exception still escapes on the worker thread.
     */
    private fun request(calls: () -> Unit) = thread {
        try {
            calls()
        } catch (e: IOException) {
        }
    }
}
