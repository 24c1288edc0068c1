package lv.sollevel.corelogic.controller

import androidx.activity.ComponentActivity
import kotlinx.coroutines.flow.SharedFlow

/** How a proximity presentation is engaged; route is the screen to go to once it succeeds. */
sealed class PresentationControllerConfig {
    /** NFC engagement, then BLE. */
    data class Ble(val route: String) : PresentationControllerConfig()

    /** Reverse engagement from the reader's mdoc: QR code. */
    data class Mdoc(val uri: String, val route: String) : PresentationControllerConfig()
}

/** States of a proximity presentation's transfer, as the screens show them. */
sealed class TransferEventPartialState {
    data object Connecting : TransferEventPartialState()
    data object Connected : TransferEventPartialState()
    data object RequestReceived : TransferEventPartialState()
    data class Error(val error: String) : TransferEventPartialState()
    data object Disconnected : TransferEventPartialState()
}

/**
 * One ISO 18013-5 proximity presentation: engagement over NFC or an mdoc QR code, then the
 * transfer's events.
 */
interface WalletCorePresentationController {
    val events: SharedFlow<TransferEventPartialState>

    fun setConfig(config: PresentationControllerConfig)

    /** Makes the wallet's NFC engagement service the one that answers readers while activity is in front. */
    fun toggleNfcEngagement(componentActivity: ComponentActivity, toggle: Boolean)

    /** The device engagement as an `mdoc:` QR code for a reader to scan. */
    fun qrEngagementUri(): String

    fun stopPresentation()
}
