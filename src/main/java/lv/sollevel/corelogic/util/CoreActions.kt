/*
 * Compile-time string action identifiers, so that senders and receivers of each action match on
 * exactly one spelling.
 */
package lv.sollevel.corelogic.util

object CoreActions {
  const val VCI_RESUME_ACTION = "vci.resume.eudi.action"
  const val VCI_DYNAMIC_PRESENTATION = "vci.dynamic.presentation.eudi.action"

  const val EPARAKSTS_AUTH_DONE = "nobid.lv.AUTH_DONE"

  const val EPARAKSTS_RESUME = "lv.sollevel.action.EPARAKSTS_RESUME"

  const val SIGN_COMPLETE = "nobid.lv.action.SIGN_COMPLETE"
}
