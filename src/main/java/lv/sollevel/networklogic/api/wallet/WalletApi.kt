/*
 * Retrofit endpoints of the wallet backend; their relative paths resolve against the base URL set
 * in provideRetrofit, and they go through the shared OkHttpClient, which adds the session token
 * and may move the host.
 */
package lv.sollevel.networklogic.api.wallet

import lv.sollevel.networklogic.model.user.DocumentOfferResponse
import lv.sollevel.networklogic.model.wallet.EParakstIdentitiesResponse
import lv.sollevel.networklogic.model.wallet.EParakstIdentitiesUrlResponse
import lv.sollevel.networklogic.model.wallet.ValidateContainerResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Returns raw Response, so non-2xx replies do not throw; BaseApiClient checks the status.
 */
interface WalletApi {
    /**
     * The segment is taken as given, so the caller must pass the lower-case form, for example
     * "pid" gives wallet/1.0/offer/pid.
     */
    @GET("wallet/1.0/offer/{documentType}")
    suspend fun getDocumentOffer(@Path("documentType") documentType: String): Response<DocumentOfferResponse>

    /**
     * The redirectUrl query value is the address eParaksts should return to.
     */
    @GET("wallet/eparaksts/identities/url")
    suspend fun getEParakstIdentitiesUrl(@Query("redirectUrl") redirectUrl: String): Response<EParakstIdentitiesUrlResponse>

    @GET("wallet/eparaksts/identities")
    suspend fun getEParakstIdentities(@Query("token") token: String): Response<EParakstIdentitiesResponse>

    /**
     * The container goes as a raw RequestBody, so the caller chooses its media type.
     */
    @POST("wallet/eparaksts/validate")
    suspend fun validateContainer(@Body body: RequestBody): Response<ValidateContainerResponse>

    @Streaming
    @GET("wallet/eparaksts/download/{requestId}")
    suspend fun downloadSignedDocument(@Path("requestId") requestId: String): Response<ResponseBody>

    /**
     * BaseApiClient turns an empty success body into Unit, so a 204 reply counts as success here.
     */
    @DELETE("wallet/eparaksts/{type}/{requestId}")
    suspend fun closeSigningSession(@Path("type") type: String, @Path("requestId") requestId: String): Response<Unit>
}
