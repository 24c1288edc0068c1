/*
 * Wraps attestation calls in Result values and adds non-suspending accessors for the attestation
 * string and instance check.
 */
package lv.sollevel.networklogic.api.attestation

import lv.sollevel.networklogic.model.attestation.NonceResp

interface AttestationApiClient {
    suspend fun getNonce(): Result<NonceResp>

    suspend fun getInstance(nonce: String): Result<Unit>

    suspend fun refreshWalletUnitAttestation(): Result<String>

    fun getWalletUnitAttestation(): String?

    fun checkInstance(): Boolean
}
