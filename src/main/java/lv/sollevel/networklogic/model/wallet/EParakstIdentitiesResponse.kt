/*
 * Groups the eSeal and eSign identity lists, which start empty but may also be null.
 */
package lv.sollevel.networklogic.model.wallet

data class EParakstIdentitiesResponse(
    val eSeal: List<EParakstIdentityResponse>? = emptyList(),
    val eSign: List<EParakstIdentityResponse>? = emptyList()
)
