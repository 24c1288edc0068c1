package lv.sollevel.commonfeature.features.success

import lv.sollevel.uilogic.serializer.UiSerializable
import lv.sollevel.uilogic.serializer.UiSerializableParser

/**
 * What the success screen shows; it travels serialized as the screen's navigation argument.
 */
data class SuccessUIConfig(
    val centered: Boolean,
    val headerConfig: HeaderConfig?,
    val content: String,
    val imageConfig: ImageConfig,
    val buttonConfig: List<ButtonConfig>,
) : UiSerializable {

    data class HeaderConfig(val title: String?)

    data class ImageConfig(
        val type: Type,
        val contentDescription: String? = null,
        val drawableRes: Int? = null,
    ) {
        enum class Type { DEFAULT, GRADIENT_BADGE, LARGE_CHECK, DRAWABLE }
    }

    /** A button and where its click leads. */
    data class ButtonConfig(val text: String, val style: Style, val navigation: Navigation) {
        enum class Style { PRIMARY, OUTLINE }
    }

    /**
     * SWITCH_SCREEN opens route; POP_TO unwinds to route (inclusive); DEEP_LINK caches link and
     * unwinds to route, or pops this screen without one; POP pops this screen.
     */
    data class Navigation(
        val type: Type,
        val route: String? = null,
        val inclusive: Boolean = false,
        val link: String? = null,
    ) {
        enum class Type { SWITCH_SCREEN, POP_TO, DEEP_LINK, POP }
    }

    object Parser : UiSerializableParser {
        override val serializedKeyName = "successConfig"
    }
}
