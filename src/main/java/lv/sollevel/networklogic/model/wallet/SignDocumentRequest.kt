package lv.sollevel.networklogic.model.wallet

/**
 * What to sign or seal: the chosen eParaksts identity (its Sid) and the files the upload carries.
 */
data class SignDocumentRequest(
    val sid: String,
    val files: List<IncludedFile>
)
