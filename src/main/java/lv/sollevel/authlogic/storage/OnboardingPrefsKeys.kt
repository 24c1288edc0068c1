/*
 * String keys for onboarding state; each value starts with onboarding_, so none collides with the
 * biometric or PIN keys.
 */
package lv.sollevel.authlogic.storage

internal object OnboardingPrefsKeys {

    const val REGISTRATION_ID = "onboarding_registration_id"

    const val EMAIL_VERIFIED = "onboarding_email_verified"

    const val PHONE_VERIFIED = "onboarding_phone_verified"

    const val EMAIL = "onboarding_email"

    const val PHONE = "onboarding_phone"
}
