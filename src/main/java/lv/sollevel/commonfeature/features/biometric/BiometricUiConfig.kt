package lv.sollevel.commonfeature.features.biometric

import lv.sollevel.uilogic.serializer.UiSerializable
import lv.sollevel.uilogic.serializer.UiSerializableParser

/**
 * The unlock screen's texts and the route it opens once the user is verified.
 */
data class BiometricUiConfig(
    val title: String,
    val subTitle: String?,
    val onSuccessNavigation: String,
) : UiSerializable {

    object Parser : UiSerializableParser {
        override val serializedKeyName = "biometricConfig"
    }
}
