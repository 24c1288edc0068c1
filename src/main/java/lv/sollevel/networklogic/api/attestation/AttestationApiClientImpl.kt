package lv.sollevel.networklogic.api.attestation

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.util.Date
import java.util.UUID
import lv.sollevel.businesslogic.controller.PrefsController
import lv.sollevel.networklogic.api.base.BaseApiClient
import lv.sollevel.networklogic.error.ApiErrorHandler
import lv.sollevel.networklogic.model.attestation.InstanceRq
import lv.sollevel.networklogic.model.attestation.NonceResp

/**
 * Registers this wallet instance with the backend and obtains its wallet unit attestation. The
 * instance key is a P-256 key made on first use and kept in the preferences; the backend knows the
 * instance by that key.
 */
class AttestationApiClientImpl(
    private val api: AttestationApi,
    errorHandler: ApiErrorHandler,
    private val prefsController: PrefsController,
) : BaseApiClient(errorHandler), AttestationApiClient {

    override suspend fun getNonce(): Result<NonceResp> = handleRequest { api.getNonce() }

    override suspend fun getInstance(nonce: String): Result<Unit> {
        val proof = sign(JOSEObjectType("wallet-instance+jwt"), JWTClaimsSet.Builder().claim("nonce", nonce))
        return handleRequest { api.getInstance(InstanceRq(nonce, proof)) }
            .onSuccess { prefsController.setBool(INSTANCE_REGISTERED, true) }
    }

    override suspend fun refreshWalletUnitAttestation(): Result<String> {
        val assertion = sign(JOSEObjectType.JWT, JWTClaimsSet.Builder().jwtID(UUID.randomUUID().toString()))
        return handleRequest { api.issueWalletUnitAttestation(JWT_BEARER_GRANT, assertion) }
            .map { it.walletAttestation }
            .onSuccess { prefsController.setString(WALLET_UNIT_ATTESTATION, it) }
    }

    override fun getWalletUnitAttestation(): String? = prefsController.getString(WALLET_UNIT_ATTESTATION, null)

    override fun checkInstance(): Boolean = prefsController.getBool(INSTANCE_REGISTERED, false)

    /** A JWT signed with the instance key, whose public key travels in the header. */
    private fun sign(type: JOSEObjectType, claims: JWTClaimsSet.Builder): String {
        val key = instanceKey()
        val header = JWSHeader.Builder(JWSAlgorithm.ES256).type(type).jwk(key.toPublicJWK()).build()
        return SignedJWT(header, claims.issueTime(Date()).build()).apply { sign(ECDSASigner(key)) }.serialize()
    }

    private fun instanceKey(): ECKey =
        prefsController.getString(INSTANCE_KEY, null)?.let(ECKey::parse)
            ?: ECKeyGenerator(Curve.P_256).generate().also { prefsController.setString(INSTANCE_KEY, it.toJSONString()) }

    private companion object {
        const val JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer"
        const val INSTANCE_KEY = "wallet_instance_key"
        const val INSTANCE_REGISTERED = "wallet_instance_registered"
        const val WALLET_UNIT_ATTESTATION = "wallet_unit_attestation"
    }
}
