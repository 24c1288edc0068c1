/*
 * String keys for PIN entries; renaming a value would leave anything already saved under the old
 * key unread.
 */
package lv.sollevel.authlogic.storage

internal object PinPrefsKeys {

    const val DEVICE_PIN = "device_pin"

    const val IN_SECOND_PHASE = "pin_in_second_phase"

    const val TIMEOUT_TIMESTAMP = "pin_timeout_timestamp"

    const val FAILED_ATTEMPTS = "failed_pin_attempts"
}
