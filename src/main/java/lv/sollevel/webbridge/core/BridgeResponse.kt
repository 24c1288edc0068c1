package lv.sollevel.webbridge.core

/**
 * What goes back into the page for request [id]: [data] when [success], otherwise [error].
 */
data class BridgeResponse(
    val id: String,
    val success: Boolean,
    val data: Any? = null,
    val error: String? = null
)
