package lv.sollevel.issuancefeature.ui.success

/**
 * The issuance success screen's data. Nothing asks it for any yet.
 */
class SuccessInteractor
