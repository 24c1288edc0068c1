/*
 * Runs an NFC-engaged BLE document presentation screen. It checks the device's hardware and
 * permissions, arms the NFC engagement service and gets a presentation controller from a freshly
 * reset presentation scope. A coroutine collects the controller's transfer events to update the
 * status text, and on the first request it turns NFC engagement off and hands off through
 * onRequest. The remembered flags started and handedOff coordinate starting and stopping. Errors,
 * disconnects, timeouts, pausing, leaving composition and the cancel button all go through
 * stopNfcBle, which tears down the controller, scope and config store only if no handoff has
 * happened.
 */
package lv.sollevel.commonfeature.features.qr_scan

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import lv.sollevel.commonfeature.config.PresentationMode
import lv.sollevel.commonfeature.config.RequestUriConfig
import lv.sollevel.commonfeature.features.PresentationConfigStore
import lv.sollevel.corelogic.controller.PresentationControllerConfig
import lv.sollevel.corelogic.controller.TransferEventPartialState
import lv.sollevel.corelogic.controller.WalletCorePresentationController
import lv.sollevel.corelogic.di.getOrCreatePresentationScope
import lv.sollevel.corelogic.service.WalletNfcEngagementService
import lv.sollevel.uilogic.navigation.DashboardScreens

@Composable
fun NfcBlePresentation(onRequest: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // When the context is not a ComponentActivity, this is null, so startNfcBle returns at once
    // and stopNfcBle skips the NFC toggle.
    val activity = context as? ComponentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf("Ieslēdz NFC un Bluetooth, tad sāc pārbaudi.") }
    var started by remember { mutableStateOf(false) }
    // Nothing here sets this back to false, so once a request has been handed off, later
    // RequestReceived events are ignored.
    var handedOff by remember { mutableStateOf(false) }
    var controller by remember { mutableStateOf<WalletCorePresentationController?>(null) }
    var collectJob by remember { mutableStateOf<Job?>(null) }
    // This is computed once per composition: API 31 and later need the nearby-device Bluetooth
    // permissions, while older versions request fine location instead.
    val permissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun stopNfcBle() {
        WalletNfcEngagementService.armed = false
        // runCatching keeps a failing toggle from blocking the teardown below.
        activity?.let { runCatching { controller?.toggleNfcEngagement(it, false) } }
        // After the request has been handed off, the controller and its scope are left to the next screen.
        if (!handedOff) {
            collectJob?.cancel()
            controller?.stopPresentation()
            // The shared scope is closed only when this screen obtained a controller from it.
            if (controller != null) getOrCreatePresentationScope().close()
            controller = null
            PresentationConfigStore.clear()
        }
        // This is reset even after a handoff, so the start button becomes enabled again.
        started = false
    }

    fun startNfcBle() {
        // This guard stops a second session from starting while one is running.
        if (started || activity == null) return
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val hasHce = context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
        // Checks run from hardware support, to enabled state, to advertising support, and each one
        // returns before the scope is touched.
        if (!hasHce || nfcAdapter == null) {
            status = "Šis telefons neatbalsta NFC dokumenta uzrādīšanu."
            return
        }
        if (!nfcAdapter.isEnabled || bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            status = "Ieslēdz NFC un Bluetooth telefona iestatījumos un mēģini vēlreiz."
            return
        }
        if (!bluetoothAdapter.isMultipleAdvertisementSupported) {
            status = "Šis telefons neatbalsta nepieciešamo BLE reklamēšanas režīmu."
            return
        }
        // Closing first discards any controller left from an earlier session, so the next get
        // returns one built in a new scope.
        getOrCreatePresentationScope().close()
        val presentationController = getOrCreatePresentationScope().get<WalletCorePresentationController>()
        controller = presentationController
        val route = DashboardScreens.Dashboard.screenRoute
        // The controller and the config store both receive the same dashboard route.
        presentationController.setConfig(PresentationControllerConfig.Ble(route))
        PresentationConfigStore.setConfig(RequestUriConfig(PresentationMode.Ble(route)))
        // Setting this before the collector launches disables the start button for the whole
        // session.
        started = true
        status = "Pieliec telefonu saderīgam mdoc NFC terminālim. Gaida pieprasījumu…"
        // Listens for transfer events for up to two minutes; a timeout without a handoff stops the session.
        collectJob = scope.launch {
            try {
                // A null result means the 120000 ms timeout ran out while events were still being
                // collected.
                val completed = withTimeoutOrNull<Boolean>(120_000) {
                    presentationController.events.collect { event ->
                        when (event) {
                            is TransferEventPartialState.RequestReceived -> if (!handedOff) {
                                handedOff = true
                                WalletNfcEngagementService.armed = false
                                // NFC engagement is disarmed and toggled off before onRequest
                                // runs.
                                presentationController.toggleNfcEngagement(activity, false)
                                onRequest()
                            }
                            is TransferEventPartialState.Connecting -> status = "Veido BLE savienojumu…"
                            is TransferEventPartialState.Connected -> status = "Savienots. Gaida termināļa pieprasījumu…"
                            is TransferEventPartialState.Error -> {
                                status = "Savienojuma kļūda. Mēģini vēlreiz."
                                // When this runs before a handoff, stopNfcBle also cancels this
                                // collecting job, and the job ends at its next suspension point.
                                stopNfcBle()
                            }
                            is TransferEventPartialState.Disconnected -> {
                                status = "Savienojums pārtraukts."
                                stopNfcBle()
                            }
                            else -> Unit
                        }
                    }
                }
                // A timeout after a handoff leaves the session running for the next screen.
                if (completed == null && !handedOff) {
                    status = "Gaidīšanas laiks beidzies. Sāc jaunu pārbaudi."
                    stopNfcBle()
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that stopping the session or leaving composition is
                // not reported as a start failure.
                throw cancelled
            } catch (_: Exception) {
                status = "NFC/BLE savienojumu neizdevās sākt. Mēģini vēlreiz."
                stopNfcBle()
            }
        }
        try {
            // NFC is armed only after the collector has been launched, and if the toggle throws,
            // stopNfcBle tears down the collector and controller too.
            WalletNfcEngagementService.armed = true
            presentationController.toggleNfcEngagement(activity, true)
        } catch (_: Exception) {
            status = "NFC režīmu neizdevās ieslēgt."
            stopNfcBle()
        }
    }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.all { it }) startNfcBle() else status = "Nepieciešama atļauja tuvumā esošajām ierīcēm (vecākā Android — atrašanās vietai)."
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && started && !handedOff) {
                stopNfcBle()
                status = "Pārbaude apturēta. Lai turpinātu, sāc vēlreiz."
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // This also runs after a handoff, but then stopNfcBle only turns NFC off and clears
            // started.
            stopNfcBle()
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        Text("Uzrādīt ar NFC + BLE", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(20.dp))
        Text(status)
        Spacer(Modifier.height(16.dp))
        Text("Dokumenta datus nosūtīsim tikai pēc tava apstiprinājuma. Nepieciešams saderīgs mdoc terminālis; parasta NFC uzlīme vai web QR lapa neder.")
        Spacer(Modifier.height(24.dp))
        // Permissions are checked again on each click, and the launcher is used only when one is
        // missing.
        Button(onClick = { if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) startNfcBle() else launcher.launch(permissions) }, enabled = !started) {
            Text("Sākt drošu pārbaudi")
        }
        // The session is stopped before onClose, so the controller is released unless a request
        // was already handed off.
        TextButton(onClick = { stopNfcBle(); onClose() }) { Text("Atcelt") }
    }
}
