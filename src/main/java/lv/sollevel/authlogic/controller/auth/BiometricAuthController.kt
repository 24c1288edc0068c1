package lv.sollevel.authlogic.controller.auth

/**
 * Shows the biometric prompt.
 */
class BiometricAuthController
