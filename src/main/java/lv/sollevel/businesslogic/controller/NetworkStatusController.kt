package lv.sollevel.businesslogic.controller

/**
 * Connectivity state of the device.
 */
class NetworkStatusController
