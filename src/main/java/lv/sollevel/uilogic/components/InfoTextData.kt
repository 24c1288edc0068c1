package lv.sollevel.uilogic.components

/**
 * A labelled image row; base64Image is the image as a data URI or Base64 text.
 */
data class InfoTextWithNameAndImageData(
    val identifier: String,
    val title: String,
    val base64Image: String,
)

/**
 * A labelled row of one or more values.
 */
data class InfoTextWithNameAndValueData(
    val identifier: String,
    val title: String,
    val infoValues: List<String>?,
) {
    companion object {
        fun create(field: String, displayName: String, value: String) =
            InfoTextWithNameAndValueData(identifier = field, title = displayName, infoValues = listOf(value))
    }
}
