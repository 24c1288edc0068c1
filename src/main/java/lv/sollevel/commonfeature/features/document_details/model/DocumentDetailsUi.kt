package lv.sollevel.commonfeature.features.document_details.model

import lv.sollevel.uilogic.components.InfoTextWithNameAndImageData
import lv.sollevel.uilogic.components.InfoTextWithNameAndValueData

/**
 * One row of a document's details: a labelled value, or a labelled image (portrait, signature).
 */
sealed class DocumentDetailsUi {
    data class DefaultItem(val itemData: InfoTextWithNameAndValueData) : DocumentDetailsUi()

    data class SignatureItem(val itemData: InfoTextWithNameAndImageData) : DocumentDetailsUi()
}
