/*
 * Carries the single redirect URL string returned for the identities.
 */
package lv.sollevel.networklogic.model.wallet

data class EParakstIdentitiesUrlResponse(
    val redirectUrl: String
)
