package lv.sollevel.commonfeature.features.issuance

import lv.sollevel.networklogic.model.wallet.EParakstIdentitiesResponse

/**
 * Hands the eParaksts identities to choose from over to the signature-select page.
 */
object IdentitySelectionRepository {

    @Volatile
    private var options: EParakstIdentitiesResponse? = null

    fun setSelectionOptions(options: EParakstIdentitiesResponse) {
        this.options = options
    }

    /** The identities last stored, null before any. */
    fun getSelectionOptions(): EParakstIdentitiesResponse? = options
}
