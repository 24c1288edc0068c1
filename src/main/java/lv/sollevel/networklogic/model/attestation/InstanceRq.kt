package lv.sollevel.networklogic.model.attestation

/**
 * Registers a wallet instance: the nonce from wallet/nonce and a JWT over it signed with the
 * instance key, whose public key travels in the JWT header.
 */
data class InstanceRq(
    val nonce: String,
    val proof: String
)
