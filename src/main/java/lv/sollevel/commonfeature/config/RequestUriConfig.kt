package lv.sollevel.commonfeature.config

/** How a presentation request was started, for the request screen. */
sealed class PresentationMode {
    /** NFC engagement, then BLE; route is where to go once it succeeds. */
    data class Ble(val route: String) : PresentationMode()

    /** Reverse engagement from a reader's mdoc: QR code. */
    data class Mdoc(val deviceEngagementUri: String, val onSuccessNavigation: String) : PresentationMode()
}

class RequestUriConfig(val mode: PresentationMode)
