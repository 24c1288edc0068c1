/*
 * Shows a screen that presents mdoc documents over Bluetooth to a verifier, starting from a QR
 * device-engagement URI. Pressing the button checks permissions, normalizes the URI and checks
 * that Bluetooth is on. It then gets a presentation controller from a freshly closed presentation
 * scope and writes the same Mdoc config to both the controller and PresentationConfigStore. A
 * coroutine then collects the controller's transfer events for up to two minutes. Once a request
 * arrives, handedOff is set and onRequest is called, and from then on stop() leaves the
 * controller, scope and stored config in place for the next step.
 */
package lv.sollevel.commonfeature.features.qr_scan

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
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
import lv.sollevel.corelogic.util.MdocEngagementUri
import lv.sollevel.uilogic.navigation.DashboardScreens

@Composable
fun MdocQrPresentation(
    uri: String,
    onRequest: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The only progress or error message shown; every start, event, failure and pause path writes
    // it.
    var status by remember { mutableStateOf("Ieslēdz Bluetooth un savienojies ar verificētāju.") }
    var started by remember { mutableStateOf(false) }
    // Nothing in this function sets it back to false, so once a request has been handed off, every
    // later stop() only cancels the job and clears started.
    var handedOff by remember { mutableStateOf(false) }
    var controller by remember { mutableStateOf<WalletCorePresentationController?>(null) }
    var presentationJob by remember { mutableStateOf<Job?>(null) }
    val permissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    // Before handoff this tears down the session: it stops the presentation, closes the scope only
    // if a controller was created, and clears the stored config. started is always reset, which
    // re-enables the start button.
    fun stop() {
        presentationJob?.cancel()
        if (!handedOff) {
            controller?.stopPresentation()
            controller?.let {
                getOrCreatePresentationScope().close()
            }
            controller = null
            PresentationConfigStore.clear()
        }
        started = false
    }

    fun start() {
        // Ignores repeat starts, and does nothing when the context is not a ComponentActivity.
        if (started || activity == null) return
        val normalizedUri = try {
            MdocEngagementUri.normalize(uri)
        } catch (e: Exception) {
            // Returning before started is set leaves the button enabled so the user can try again.
            status = "Nederīgs vai neatbalstīts mdoc QR kods."
            return
        }
        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // A null adapter means the device has no Bluetooth; `!= true` handles that case and a
        // disabled adapter the same way.
        if (bluetoothAdapter?.isEnabled != true) {
            status = "Ieslēdz Bluetooth telefona iestatījumos un mēģini vēlreiz."
            return
        }

        // Closes any existing presentation scope before asking for it again, so a controller from
        // an earlier attempt is not reused.
        getOrCreatePresentationScope().close()
        val presentationController = getOrCreatePresentationScope().get<WalletCorePresentationController>()
        controller = presentationController
        // The controller config and the store config carry the same URI and dashboard route, so
        // both consumers see one session.
        val route = DashboardScreens.Dashboard.screenRoute
        presentationController.setConfig(PresentationControllerConfig.Mdoc(normalizedUri, route))
        PresentationConfigStore.setConfig(
            RequestUriConfig(
                PresentationMode.Mdoc(
                    deviceEngagementUri = normalizedUri,
                    onSuccessNavigation = route,
                ),
            ),
        )
        started = true
        status = "Savienojas ar verificētāju. Gaida pieprasījumu…"

        presentationJob = scope.launch {
            try {
                // Stop waiting after two minutes unless the request was already handed off.
                val completed = withTimeoutOrNull(120_000) {
                    presentationController.events.collect { event ->
                        when (event) {
                            is TransferEventPartialState.RequestReceived -> {
                                // Guards against a second RequestReceived, so onRequest is called
                                // at most once per screen.
                                if (!handedOff) {
                                    handedOff = true
                                    onRequest()
                                }
                            }
                            is TransferEventPartialState.Connecting -> status = "Veido BLE savienojumu…"
                            is TransferEventPartialState.Connected -> status = "Savienots. Gaida termināļa pieprasījumu…"
                            is TransferEventPartialState.Error -> {
                                status = "Savienojuma kļūda. Mēģini vēlreiz."
                                // stop() cancels presentationJob, which is this coroutine, so
                                // collection ends at its next suspension point after the status is
                                // set.
                                stop()
                            }
                            is TransferEventPartialState.Disconnected -> {
                                status = "Savienojums pārtraukts."
                                stop()
                            }
                            else -> {}
                        }
                    }
                }
                // After a handoff, reaching the timeout changes nothing: the session now belongs
                // to the request flow.
                if (completed == null && !handedOff) {
                    status = "Gaidīšanas laiks beidzies. Sāc jaunu pārbaudi."
                    stop()
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from stop() or from leaving the composition is not
                // reported as a start failure.
                throw e
            } catch (e: Exception) {
                status = "mdoc savienojumu neizdevās sākt. Mēģini vēlreiz."
                stop()
            }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissionResults ->
        if (permissionResults.values.all { it }) {
            start()
        } else {
            status = "Nepieciešama atļauja tuvumā esošajām ierīcēm (vecākā Android — atrašanās vietai)."
        }
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, lifecycleEvent ->
            if (lifecycleEvent == Lifecycle.Event.ON_PAUSE && started && !handedOff) {
                stop()
                status = "Pārbaude apturēta. Lai turpinātu, sāc vēlreiz."
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving the composition always calls stop(). Before a handoff this tears the session
            // down; after one it only cancels event collection.
            stop()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Uzrādīt dokumentus ar mdoc QR", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(20.dp))
        Text(status)
        Spacer(Modifier.height(16.dp))
        Text(
            "Pēc savienojuma pārskati pieprasītos dokumentus un laukus. Datus nosūtīsim tikai pēc tava apstiprinājuma.",
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
                    start()
                } else {
                    permissionLauncher.launch(permissions)
                }
            },
            enabled = !started,
        ) {
            Text("Sakt Bluetooth savienojumu")
        }
        TextButton(
            onClick = {
                stop()
                onClose()
            },
        ) {
            Text("Atcelt")
        }
    }
}
