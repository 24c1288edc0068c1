package lv.sollevel.networklogic.model.attestation

import com.google.gson.annotations.SerializedName

/**
 * Answer of the token endpoint's JWT-bearer grant: the wallet unit attestation JWT.
 */
data class WalletAttestationResp(
    @SerializedName("wallet_attestation")
    val walletAttestation: String
)
