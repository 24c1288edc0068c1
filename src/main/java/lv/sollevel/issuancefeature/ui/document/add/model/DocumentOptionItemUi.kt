package lv.sollevel.issuancefeature.ui.document.add.model

/**
 * A document the issuer offers: its name, its credential configuration and whether the wallet
 * holds one already.
 */
data class DocumentOptionItemUi(
    val text: String,
    val configId: String,
    val alreadyHave: Boolean
)
