package lv.sollevel.networklogic.model.attestation

/**
 * The backend's one-time nonce that the next instance registration must carry.
 */
data class NonceResp(
    val nonce: String
)
