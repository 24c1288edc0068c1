package lv.sollevel.commonfeature.config

/** How a presentation request was started. */
sealed class PresentationMode {
    /** NFC engagement, then BLE; route is the screen to go to once it succeeds. */
    data class Ble(val route: String) : PresentationMode()

    /** Reverse engagement from a reader's mdoc QR code. */
    data class Mdoc(val deviceEngagementUri: String, val onSuccessNavigation: String) : PresentationMode()

    /** A verifier's remote request: a scanned or deep-linked openid4vp URI. */
    data class OpenId4Vp(val uri: String) : PresentationMode()
}

/** The presentation the request screen is opened for. */
class RequestUriConfig(val mode: PresentationMode)
