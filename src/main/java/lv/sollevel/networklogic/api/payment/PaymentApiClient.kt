package lv.sollevel.networklogic.api.payment

/**
 * Status of payments made during presentations.
 */
class PaymentApiClient
