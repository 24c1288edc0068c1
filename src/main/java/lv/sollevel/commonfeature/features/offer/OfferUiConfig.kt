package lv.sollevel.commonfeature.features.offer

/**
 * The credential offer that the web offer pages work on.
 */
data class OfferUiConfig(val offerURI: String)
