package lv.sollevel.corelogic.security

/**
 * Why the device may not run the wallet; the name travels as the security error screen's
 * "reason" argument.
 */
enum class SecurityReason {
    DEVICE_ROOTED,
    NO_SCREEN_LOCK,
    INTEGRITY_CHECK_FAILED,
}
