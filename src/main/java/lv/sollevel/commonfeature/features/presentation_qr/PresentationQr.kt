/*
 * Wallet-started proximity presentation. In QR mode, EngagementQr resets the presentation scope
 * and sets up a new controller for BLE with the dashboard as its success route. It also stores the
 * same mode in PresentationConfigStore for the request screen and shows the engagement URI as a QR
 * bitmap. Controller events update a status line until a request arrives, which hands the live
 * session to the request screen. Leaving without that handoff stops the presentation and clears
 * the scope and the store. The NFC button swaps in NfcBlePresentation instead.
 */
package lv.sollevel.commonfeature.features.presentation_qr

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import lv.sollevel.commonfeature.config.PresentationMode
import lv.sollevel.commonfeature.config.RequestUriConfig
import lv.sollevel.commonfeature.features.PresentationConfigStore
import lv.sollevel.commonfeature.features.qr_scan.NfcBlePresentation
import lv.sollevel.corelogic.controller.PresentationControllerConfig
import lv.sollevel.corelogic.controller.TransferEventPartialState
import lv.sollevel.corelogic.controller.WalletCorePresentationController
import lv.sollevel.corelogic.di.getOrCreatePresentationScope
import lv.sollevel.uilogic.components.content.ContentScreen
import lv.sollevel.uilogic.navigation.CommonScreens
import lv.sollevel.uilogic.navigation.DashboardScreens
import lv.sollevel.uilogic.navigation.PresentationScreens
import lv.sollevel.uilogic.serializer.UiSerializable
import lv.sollevel.uilogic.serializer.UiSerializableParser
import lv.sollevel.uilogic.serializer.UiSerializer

/**
 * Has no fields, so the decoded config carries nothing the screen reads.
 */
class PresentationQrUiConfig : UiSerializable {
    object Parser : UiSerializableParser {
        override val serializedKeyName = "presentationQrConfig"
    }
}

class PresentationQrViewModel(uiSerializer: UiSerializer, presentationQrConfig: String) : ViewModel() {
    val config = uiSerializer.fromBase64(presentationQrConfig, PresentationQrUiConfig::class.java)
}

/**
 * Proximity presentation started by the wallet: the device engagement as a QR code for the
 * verifier to scan (then BLE), or NFC engagement instead; a received request goes to the
 * presentation request screen.
 */
@Composable
fun PresentationQrScreen(navController: NavController, viewModel: PresentationQrViewModel) {
    // Kept with plain remember, so after an activity recreation the screen is back in QR mode.
    var nfc by remember { mutableStateOf(false) }
    // The request replaces this screen, so it does not come back (with a new engagement) after the request ends.
    val toRequest = {
        navController.navigate(PresentationScreens.PresentationRequest.screenName) { popUpTo(CommonScreens.PresentationQr.screenRoute) { inclusive = true } }
    }
    ContentScreen(onBack = { navController.popBackStack() }) { padding ->
        if (nfc) {
            // The NFC flow gets the same handoff callback, so a request it receives also replaces
            // this screen.
            NfcBlePresentation(onRequest = toRequest, onClose = { navController.popBackStack() })
        } else {
            Column(Modifier.fillMaxSize().padding(padding).padding(24.dp)) {
                EngagementQr(onRequest = toRequest)
                // Setting nfc removes EngagementQr from composition. Its onDispose then stops the
                // QR session and clears the scope and store, since no handoff has happened.
                TextButton(onClick = { nfc = true }) { Text("Uzrādīt ar NFC") }
            }
        }
    }
}

@Composable
private fun EngagementQr(onRequest: () -> Unit) {
    var status by remember { mutableStateOf("Parādi šo QR kodu verificētājam.") }
    // Set before onRequest runs, so the dispose that follows navigation keeps the session alive,
    // and a repeated RequestReceived does not navigate twice.
    var handedOff by remember { mutableStateOf(false) }
    // Inside remember, the scope reset and controller setup run once while EngagementQr stays in
    // composition, not on each recomposition.
    val controller = remember {
        // Closes whatever scope exists before the second call, so the controller below comes from
        // a new scope and not one left by an earlier presentation.
        getOrCreatePresentationScope().close()
        getOrCreatePresentationScope().get<WalletCorePresentationController>().also {
            val route = DashboardScreens.Dashboard.screenRoute
            it.setConfig(PresentationControllerConfig.Ble(route))
            // The store receives the same route inside PresentationMode.Ble, so the request screen
            // sees the mode this controller was configured with.
            PresentationConfigStore.setConfig(RequestUriConfig(PresentationMode.Ble(route)))
        }
    }
    // The engagement URI is read, and the bitmap encoded, once for this composition.
    val qr = remember { qrBitmap(controller.qrEngagementUri()) }
    // Keyed on the controller, which does not change, so collection lasts as long as this
    // composable.
    LaunchedEffect(controller) {
        controller.events.collect { event ->
            when (event) {
                is TransferEventPartialState.RequestReceived -> if (!handedOff) {
                    handedOff = true
                    onRequest()
                }
                is TransferEventPartialState.Connected -> status = "Savienots. Gaida termināļa pieprasījumu…"
                is TransferEventPartialState.Error -> status = "Savienojuma kļūda. Mēģini vēlreiz."
                is TransferEventPartialState.Disconnected -> status = "Savienojums pārtraukts."
                else -> Unit
            }
        }
    }
    DisposableEffect(controller) {
        onDispose {
            // After a handoff the session belongs to the request screen.
            if (!handedOff) {
                // The presentation is stopped before its scope is closed, and the store is then
                // cleared, so no stale BLE mode is left for a later request screen.
                controller.stopPresentation()
                getOrCreatePresentationScope().close()
                PresentationConfigStore.clear()
            }
        }
    }
    Image(qr.asImageBitmap(), contentDescription = "Dokumenta uzrādīšanas QR kods", modifier = Modifier.size(280.dp))
    Text(status)
}

/**
 * Paints the encoded QR matrix into a square ARGB bitmap, one pixel per matrix entry, black for
 * set cells and white otherwise.
 */
private fun qrBitmap(content: String): Bitmap {
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
    // Index i maps to column i % QR_SIZE and row i / QR_SIZE, the row-major order createBitmap
    // expects; for example, i = 513 is column 1, row 1.
    val pixels = IntArray(QR_SIZE * QR_SIZE) { if (matrix[it % QR_SIZE, it / QR_SIZE]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888)
}

/**
 * Side length in pixels of both the matrix and the bitmap; the Image then scales it to 280dp.
 */
private const val QR_SIZE = 512
