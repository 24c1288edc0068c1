/*
 * String keys under which biometric settings are stored in preferences.
 */
package lv.sollevel.authlogic.storage

internal object BiometryPrefsKeys {

    const val BIOMETRIC_AUTH = "biometric_auth"

    const val USE_BIOMETRICS_AUTH = "use_biometrics_auth"
}
