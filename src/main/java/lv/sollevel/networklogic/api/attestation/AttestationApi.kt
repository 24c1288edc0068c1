/*
 * Declares the Retrofit endpoints for wallet attestation: fetching a nonce, registering an
 * instance, and requesting the attestation token. Each call suspends and returns the raw Response,
 * so callers see status codes directly.
 */
package lv.sollevel.networklogic.api.attestation

import lv.sollevel.networklogic.model.attestation.InstanceRq
import lv.sollevel.networklogic.model.attestation.NonceResp
import lv.sollevel.networklogic.model.attestation.WalletAttestationResp
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AttestationApi {
    @POST("wallet/nonce")
    suspend fun getNonce(): Response<NonceResp>
    @POST("wallet/instance")
    suspend fun getInstance(@Body rq: InstanceRq): Response<Unit>
    /**
     * Sends grant_type and assertion as form fields rather than a body object.
     */
    @FormUrlEncoded
    @POST("token")
    suspend fun issueWalletUnitAttestation(
        @Field("grant_type") grantType: String,
        @Field("assertion") assertion: String
    ): Response<WalletAttestationResp>
}
