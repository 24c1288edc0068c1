/*
 * Supplies the add-document screen. It reads the issuer's metadata through the wallet core
 * controller and turns each credential configuration into a named option. An option is flagged
 * when the wallet already holds a document of that format. Issuing by configuration id and loading
 * sample data pass straight through to the same controller.
 */
package lv.sollevel.issuancefeature.ui.document.add

import eu.europa.ec.eudi.wallet.issue.openid4vci.Offer
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import lv.sollevel.corelogic.controller.AddSampleDataPartialState
import lv.sollevel.corelogic.controller.IssuanceMethod
import lv.sollevel.corelogic.controller.IssueDocumentPartialState
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.extension.getName
import lv.sollevel.issuancefeature.ui.document.add.model.DocumentOptionItemUi
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider

/**
 * Options arrive as one whole list or one error message per collection.
 */
sealed class AddDocumentInteractorPartialState {
    data class Success(val options: List<DocumentOptionItemUi>) : AddDocumentInteractorPartialState()
    data class Failure(val error: String) : AddDocumentInteractorPartialState()
}

/**
 * Adding documents: the issuer's documents to choose from, issuing one of them, and the sample documents.
 */
class AddDocumentInteractor(
    private val walletCoreDocumentsController: WalletCoreDocumentsController,
    private val resourceProvider: ResourceProvider,
) {

    /** One option per credential configuration of the issuer, named in the device's language. */
    fun getAddDocumentOptions(): Flow<AddDocumentInteractorPartialState> = flow {
        // A metadata failure emits Failure and ends the flow before the issued documents are read.
        val metadata = walletCoreDocumentsController.getIssuerMetadata().getOrElse { error ->
            emit(AddDocumentInteractorPartialState.Failure(error.localizedMessage ?: resourceProvider.getString(R.string.common_error_message)))
            return@flow
        }
        // Matching is by format alone, so any held document of the same format flags an option.
        val held = walletCoreDocumentsController.getAllIssuedDocuments().map { it.format }
        // One option per configuration, in the order the metadata map iterates them.
        val options = metadata.credentialConfigurationsSupported.map { (id, configuration) ->
            val document = Offer.OfferedDocument(configuration)
            // If the configuration has no name for the default locale, its id is shown instead.
            DocumentOptionItemUi(
                text = document.getName(Locale.getDefault()) ?: id.value,
                configId = id.value,
                alreadyHave = document.documentFormat in held
            )
        }
        // An issuer with no configurations yields Success with an empty list.
        emit(AddDocumentInteractorPartialState.Success(options))
    }

    /**
     * Issuance always goes through OpenID4VCI. configId is the id that an option above carries.
     */
    fun issueDocument(configId: String): Flow<IssueDocumentPartialState> =
        walletCoreDocumentsController.issueDocument(IssuanceMethod.OPENID4VCI, configId)

    fun addSampleData(): Flow<AddSampleDataPartialState> = walletCoreDocumentsController.addSampleData()
}
