package lv.sollevel.uilogic.components.content

/**
 * An error that replaces a screen's content; null texts fall back to the shared error strings.
 */
data class ContentErrorConfig(
    val errorTitle: String? = null,
    val errorSubTitle: String? = null,
    val onRetry: (() -> Unit)? = null,
)
