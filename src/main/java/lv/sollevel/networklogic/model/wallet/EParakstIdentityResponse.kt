/*
 * Holds one identity's Sid and cn, with its issue and expiry times as plain strings.
 */
package lv.sollevel.networklogic.model.wallet

data class EParakstIdentityResponse(
    val Sid: String,
    val cn: String,
    val ExpiresOn: String,
    val IssuedOn: String
)
