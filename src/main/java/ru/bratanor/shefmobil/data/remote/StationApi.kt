/*
 * Declares the three Retrofit GET calls the station screen makes against the base URL set in the
 * view model, plus a holder that pairs an HTTP status with its parsed body. Each call sends the
 * station, key and service as query parameters; Retrofit leaves out any query parameter whose
 * value is null.
 */
package ru.bratanor.shefmobil.data.remote

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import ru.bratanor.shefmobil.data.remote.models_fuels.ColumnInfoBenzuber
import ru.bratanor.shefmobil.data.remote.models_fuels.FuelPriceFuelUp

/**
 * HTTP status code plus the parsed body, which is null when Retrofit got a non-2xx answer.
 */
data class ServerResponse(val code: Int, val response: Any?)

interface StationApi {
    @GET("structure")
    fun structure(
        @Query("stationId") stationId: String?, @Query("apiKey") apiKey: String?, @Query("service") service: String?,
    ): Call<List<ColumnInfoBenzuber>>

    @GET("prices")
    fun prices(
        @Query("stationId") stationId: String?, @Query("apiKey") apiKey: String?, @Query("service") service: String?,
    ): Call<List<FuelPriceFuelUp>>

    /**
     * Only the status matters here: the body is mapped to Unit and the caller drops the result.
     */
    @GET("ping")
    fun ping(
        @Query("stationId") stationId: String?, @Query("columnId") columnId: String, @Query("fuelId") fuelId: String,
        @Query("apiKey") apiKey: String?, @Query("service") service: String?,
    ): Call<Unit>
}
