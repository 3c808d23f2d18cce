/*
 * Talks to the Fenteno backend through a Retrofit interface that is built on first use. Every
 * request passes through an OkHttp chain that applies the timeout interceptor, adds the bearer API
 * key, runs the analytics interceptor and logs the call, and JSON goes through the shared
 * PLYJsonProvider settings. Most methods return the decoded body, so Retrofit throws on a non-2xx
 * status. getConfiguration keeps the raw Response and sendEvent discards it, so non-2xx statuses
 * do not throw for those two.
 */
package io.fenteno.network

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYEventProperties
import io.fenteno.managers.PLYManager
import io.fenteno.models.Flow
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYProduct
import io.fenteno.storage.userData.PLYUserAttribute
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Fenteno API at apiUrl; every call carries the API key.
 */
internal class PLYApiRepository(apiUrl: String?) {

    internal interface Api {
        @GET("configuration")
        suspend fun getConfiguration(): Response<PLYConfiguration>

        @GET("products")
        suspend fun getProducts(): List<PLYProduct>

        @GET("user_attributes")
        suspend fun getUserAttributes(): List<PLYUserAttribute>

        @GET("presentations/{id}")
        suspend fun getPresentation(@Path("id") id: String): PLYInternalPresentation

        @GET("placements/{id}")
        suspend fun getPlacement(@Path("id") id: String): PLYInternalPresentation

        @GET("flows/{flowId}/steps/{stepId}/actions/{actionId}")
        suspend fun getNextStep(
            @Path("flowId") flowId: String,
            @Path("stepId") stepId: String,
            @Path("actionId") actionId: String,
            @Query("version") version: String
        ): PLYInternalPresentation

        @POST("events")
        suspend fun sendEvent(@Body event: EventBody): Response<Unit>
    }

    @Serializable
    internal data class EventBody(val name: String, val date: String, val properties: PLYEventProperties)

    /**
     * Built on first call, so a missing apiUrl fails that call rather than the SDK's start.
     */
    private val api: Api by lazy {
        /**
         * Interceptors run in the order added, so the analytics interceptor and the logger already
         * see the bearer header. Fenteno.apiKey is read on each request, not when the client is
         * built.
         */
        val client = OkHttpClient.Builder()
            .addInterceptor(TimeoutInterceptor())
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer ${Fenteno.apiKey}").build())
            }
            .addInterceptor(PLYManager.getAnalyticsInterceptor())
            .addInterceptor(DebugInterceptor())
            .build()
        /**
         * requireNotNull throws IllegalArgumentException here. Because this runs inside lazy, the
         * failure reaches whichever call first touches api, and a later call tries the build
         * again.
         */
        Retrofit.Builder()
            .baseUrl(requireNotNull(apiUrl) { "API address not set: use Fenteno.Builder().apiUrl()" })
            .client(client)
            .addConverterFactory(PLYJsonProvider.json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(Api::class.java)
    }

    /**
     * A configuration served successfully is stored before the response is returned.
     */
    suspend fun getConfiguration(): Response<PLYConfiguration> = api.getConfiguration().also { response ->
        response.body()?.takeIf { response.isSuccessful }?.let { PLYManager.storage.configuration = it }
    }

    suspend fun getProducts(): List<PLYProduct> = api.getProducts()

    suspend fun getUserAttributes(): List<PLYUserAttribute> = api.getUserAttributes()

    suspend fun getPresentation(id: String): PLYInternalPresentation = api.getPresentation(id)

    suspend fun getPlacement(id: String): PLYInternalPresentation = api.getPlacement(id)

    /**
     * Fills the path from the flow's id and current step id, and passes the flow's version as a
     * query parameter.
     */
    suspend fun getNextStep(flow: Flow, actionId: String): PLYInternalPresentation =
        api.getNextStep(flow.id, flow.stepId, actionId, flow.version)

    suspend fun sendEvent(event: PLYEvent, date: String) {
        api.sendEvent(EventBody(event.name, date, event.properties))
    }
}
