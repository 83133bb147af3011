/*
 * The ad server's HTTP routes, as Retrofit interfaces that EloClient creates: the ad request, and
 * the tracking pings to the absolute URLs an ad carries. Both take the optional X-Elo-State header.
 */
package ad.elo.androidsdk.internal

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

internal interface AdApi {
    @POST("ads")
    suspend fun requestAd(
        @Header("X-Elo-State") stateHeader: String?,
        @Body request: AdRequest,
    ): Response<AdResponse>
}

internal interface EventsApi {
    @GET
    suspend fun ping(
        @Url url: String,
        @Header("X-Elo-State") stateHeader: String?,
    ): Response<Unit>
}
