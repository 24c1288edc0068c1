/*
 * Wraps one verification code string as the body of an SMS verification request.
 */
package lv.sollevel.networklogic.model.user

data class VerifySmsRequest(
    val verificationCode: String
)
