package lv.sollevel.businesslogic.validator

import lv.sollevel.businesslogic.controller.log.LogController

/**
 * Validates the values entered in forms.
 */
class FormValidator(private val logController: LogController)
