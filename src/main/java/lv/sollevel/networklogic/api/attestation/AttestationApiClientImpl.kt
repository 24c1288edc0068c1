/*
 * Registration runs in two calls: getNonce fetches a nonce, then getInstance signs it and sends it
 * back, and success sets the registered flag that checkInstance reads.
 * refreshWalletUnitAttestation later trades a signed assertion for the attestation JWT and stores
 * it for getWalletUnitAttestation. Both signed requests go through sign, which takes the same
 * stored key from instanceKey, so the backend sees one public key across registration and
 * attestation.
 */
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
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.networklogic.api.base.BaseApiClient
import lv.sollevel.networklogic.error.ApiErrorHandler
import lv.sollevel.networklogic.model.attestation.InstanceRq
import lv.sollevel.networklogic.model.attestation.NonceResp

/**
 * Registers this wallet instance with the backend and obtains its wallet unit attestation. The
 * instance key is a P-256 key made on first use and kept in PrefKeys; the backend knows the
 * instance by that key.
 */
class AttestationApiClientImpl(
    private val api: AttestationApi,
    errorHandler: ApiErrorHandler,
    private val prefKeys: PrefKeys,
) : BaseApiClient(errorHandler), AttestationApiClient {

    /**
     * The nonce is one-time, so each getInstance needs a fresh one from here.
     */
    override suspend fun getNonce(): Result<NonceResp> = handleRequest { api.getNonce() }

    /**
     * The registered flag is set only on success; a failure leaves the flag as it was.
     */
    override suspend fun getInstance(nonce: String): Result<Unit> {
        // The nonce appears both in the signed claims and, unsigned, in InstanceRq.
        val proof = sign(JOSEObjectType("wallet-instance+jwt"), JWTClaimsSet.Builder().claim("nonce", nonce))
        return handleRequest { api.getInstance(InstanceRq(nonce, proof)) }
            .onSuccess { prefKeys.setWalletInstanceRegistered(true) }
    }

    /**
     * This does not check checkInstance first; an unregistered instance gets whatever the backend
     * answers.
     */
    override suspend fun refreshWalletUnitAttestation(): Result<String> {
        // A random UUID as jti makes each assertion distinct even within the same second; sign
        // adds the issue time.
        val assertion = sign(JOSEObjectType.JWT, JWTClaimsSet.Builder().jwtID(UUID.randomUUID().toString()))
        // The value is stored only on success, so a failed refresh keeps the previous attestation
        // readable.
        return handleRequest { api.issueWalletUnitAttestation(JWT_BEARER_GRANT, assertion) }
            .map { it.walletAttestation }
            .onSuccess { prefKeys.setWalletUnitAttestation(it) }
    }

    /**
     * This is null until a refresh has succeeded.
     */
    override fun getWalletUnitAttestation(): String? = prefKeys.getWalletUnitAttestation()

    override fun checkInstance(): Boolean = prefKeys.isWalletInstanceRegistered()

    /** A JWT signed with the instance key, whose public key travels in the header. */
    private fun sign(type: JOSEObjectType, claims: JWTClaimsSet.Builder): String {
        // This is read on every call, so the first call that signs creates and stores the key.
        val key = instanceKey()
        // Only the public JWK goes in the header; the private part stays in the key object.
        val header = JWSHeader.Builder(JWSAlgorithm.ES256).type(type).jwk(key.toPublicJWK()).build()
        // The claims get the current time as iat here, and the JWT must be signed before
        // serialize, which rejects an unsigned JWT.
        return SignedJWT(header, claims.issueTime(Date()).build()).apply { sign(ECDSASigner(key)) }.serialize()
    }

    /**
     * The stored JSON holds the private key too, so later calls parse it back and sign with the
     * same key; a malformed stored value makes ECKey.parse throw.
     */
    private fun instanceKey(): ECKey =
        prefKeys.getWalletInstanceKey()?.let(ECKey::parse)
            ?: ECKeyGenerator(Curve.P_256).generate().also { prefKeys.setWalletInstanceKey(it.toJSONString()) }

    private companion object {
        /**
         * This is the grant type the token endpoint receives with the assertion.
         */
        const val JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer"
    }
}
