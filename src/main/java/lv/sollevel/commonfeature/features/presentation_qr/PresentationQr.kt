package lv.sollevel.commonfeature.features.presentation_qr

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import lv.sollevel.uilogic.components.content.ContentScreen
import lv.sollevel.uilogic.serializer.UiSerializable
import lv.sollevel.uilogic.serializer.UiSerializableParser
import lv.sollevel.uilogic.serializer.UiSerializer

// The presentation QR screen's frame for the common graph; showing the QR comes with its own issue.

class PresentationQrUiConfig : UiSerializable {
    object Parser : UiSerializableParser {
        override val serializedKeyName = "presentationQrConfig"
    }
}

class PresentationQrViewModel(uiSerializer: UiSerializer, presentationQrConfig: String) : ViewModel() {
    val config = uiSerializer.fromBase64(presentationQrConfig, PresentationQrUiConfig::class.java)
}

@Composable
fun PresentationQrScreen(navController: NavController, viewModel: PresentationQrViewModel) {
    ContentScreen(onBack = { navController.popBackStack() }) {}
}
