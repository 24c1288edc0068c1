package lv.sollevel.networklogic.model.wallet

/**
 * Whether every signature of the container is valid, the signers, and the files it holds.
 */
data class ValidateContainerResponse(
    val valid: Boolean,
    val signers: List<String>,
    val files: List<String>
)
