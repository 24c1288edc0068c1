package lv.sollevel.authlogic.controller.auth

/**
 * Device credential authentication for the use of keys.
 */
class DeviceAuthController
