package lv.sollevel.networklogic.model.wallet

/**
 * The signing request's id, under which the signed container is downloaded and the session closed.
 */
data class SignDocumentResponse(
    val requestId: String
)
