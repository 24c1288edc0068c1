package lv.sollevel.uilogic.navigation

/**
 * Each route carries the placeholder of the serialized config its screen reads, named as that
 * config's Parser.serializedKeyName.
 */
sealed class CommonScreens {
    data object Biometric :
        Screen(name = "BIOMETRIC", parameters = "?biometricConfig={biometricConfig}")

    data object Success :
        Screen(name = "SUCCESS", parameters = "?successConfig={successConfig}")

    data object QrScan :
        Screen(name = "QR_SCAN", parameters = "?qrScanConfig={qrScanConfig}")

    data object PresentationQr :
        Screen(name = "PRESENTATION_QR", parameters = "?presentationQrConfig={presentationQrConfig}")

    data object SecurityError :
        Screen(name = "SECURITY_ERROR", parameters = "?reason={reason}")
}
