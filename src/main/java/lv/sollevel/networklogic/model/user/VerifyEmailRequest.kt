/*
 * Wraps one verification code string as the body of an email verification request.
 */
package lv.sollevel.networklogic.model.user

data class VerifyEmailRequest(
    val verificationCode: String
)
