package lv.sollevel.issuancefeature.ui.document.offer

import com.android.identity.crypto.toDer
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import lv.sollevel.corelogic.controller.IssueDocumentsPartialState
import lv.sollevel.corelogic.controller.ResolveDocumentOfferPartialState
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.corelogic.extension.getIssuerName
import lv.sollevel.corelogic.extension.getName
import lv.sollevel.corelogic.model.DocumentIdentifier
import lv.sollevel.corelogic.model.toDocumentIdentifier
import lv.sollevel.networklogic.api.attestation.AttestationApiClient
import lv.sollevel.networklogic.api.wallet.DocumentType
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.networklogic.model.wallet.PassportPhotoIdEvidenceRequest
import lv.taltavex.passportprobe.PassportPhotoIdBridge

sealed class ResolveDocumentOfferInteractorPartialState {
    /** documents: the names of the offered documents; txCodeLength: null when the offer asks no code. */
    data class Success(
        val documents: List<String>,
        val issuerName: String,
        val txCodeLength: Int?
    ) : ResolveDocumentOfferInteractorPartialState()

    /** The offer holds no document that the wallet can take. */
    data class NoDocument(val issuerName: String) : ResolveDocumentOfferInteractorPartialState()

    data class Failure(val errorMessage: String) : ResolveDocumentOfferInteractorPartialState()
}

/**
 * A credential offer: what it offers and from whom, and issuing it with its transaction code; the
 * PhotoID that the backend offers for a passport read and the PID it offers the signed-in user.
 */
class DocumentOfferInteractor(
    private val walletCoreDocumentsController: WalletCoreDocumentsController,
    private val walletApiClient: WalletApiClient,
    private val attestationApiClient: AttestationApiClient,
) {

    fun resolveDocumentOffer(offerUri: String): Flow<ResolveDocumentOfferInteractorPartialState> =
        walletCoreDocumentsController.resolveDocumentOffer(offerUri).map { state ->
            when (state) {
                is ResolveDocumentOfferPartialState.Failure ->
                    ResolveDocumentOfferInteractorPartialState.Failure(state.errorMessage)

                is ResolveDocumentOfferPartialState.Success -> {
                    val locale = Locale.getDefault()
                    val issuerName = state.offer.getIssuerName(locale)
                    val documents = state.offer.offeredDocuments.mapNotNull { it.getName(locale) }
                    if (documents.isEmpty()) {
                        ResolveDocumentOfferInteractorPartialState.NoDocument(issuerName)
                    } else {
                        ResolveDocumentOfferInteractorPartialState.Success(documents, issuerName, state.offer.txCodeSpec?.length)
                    }
                }
            }
        }

    fun issueDocuments(offerUri: String, txCode: String?): Flow<IssueDocumentsPartialState> =
        walletCoreDocumentsController.issueDocumentsByOfferUri(offerUri, txCode)

    /** The wallet backend's offer of the signed-in user's PID, issued as a scanned offer is. */
    fun issuePidOffer(): Flow<IssueDocumentsPartialState> = flow {
        emitAll(issueDocuments(walletApiClient.getDocumentOffer(DocumentType.PID).getOrThrow().offerUrl, null))
    }.catch { emit(IssueDocumentsPartialState.Failure(it.localizedMessage ?: PID_OFFER_FAILED)) }

    /**
     * PhotoID from a passport: the listener is registered, then [startReading] opens the chip read.
     * Its verified DG1, DG2 and SOD go to the backend with the wallet unit attestation and a proof
     * of the wallet's PID, and the offer it answers is issued; the read's screen is told the
     * outcome. A cancelled read ends in a Failure.
     */
    fun issuePhotoId(startReading: () -> Unit): Flow<IssueDocumentsPartialState> = flow {
        val read = CompletableDeferred<Pair<PassportPhotoIdBridge.Evidence, PassportPhotoIdBridge.Completion>?>()
        val listener = object : PassportPhotoIdBridge.Listener {
            override fun onVerified(evidence: PassportPhotoIdBridge.Evidence, completion: PassportPhotoIdBridge.Completion) {
                read.complete(evidence to completion)
            }

            override fun onCancelled(reason: String) {
                read.complete(null)
            }
        }
        PassportPhotoIdBridge.register(listener)
        val (evidence, completion) = try {
            startReading()
            read.await() ?: return@flow emit(IssueDocumentsPartialState.Failure(PHOTO_ID_CANCELLED))
        } finally {
            PassportPhotoIdBridge.clear(listener)
        }
        var outcome: IssueDocumentsPartialState? = null
        try {
            runCatching { evidence.use { withContext(Dispatchers.IO) { photoIdOffer(it) } } }
                .map { walletCoreDocumentsController.issueDocumentsByOfferUri(it) }
                .getOrElse { flowOf(IssueDocumentsPartialState.Failure(it.localizedMessage ?: PHOTO_ID_FAILED)) }
                .collect { state -> outcome = state; emit(state) }
        } finally {
            val failure = outcome as? IssueDocumentsPartialState.Failure
            completion.complete(outcome != null && failure == null, failure?.errorMessage.orEmpty())
        }
    }

    /** The backend's PhotoID offer URI for the evidence; the wallet instance is registered first if it is not yet. */
    private suspend fun photoIdOffer(evidence: PassportPhotoIdBridge.Evidence): String {
        if (!attestationApiClient.checkInstance()) {
            attestationApiClient.getInstance(attestationApiClient.getNonce().getOrThrow().nonce).getOrThrow()
        }
        val attestation = attestationApiClient.refreshWalletUnitAttestation().getOrThrow()
        val base64 = Base64.getEncoder()
        val request = PassportPhotoIdEvidenceRequest(
            base64.encodeToString(evidence.dg1),
            base64.encodeToString(evidence.dg2),
            base64.encodeToString(evidence.sod),
            base64.encodeToString(pidProof(evidence.sod)),
        )
        return walletApiClient.getPassportPhotoIdOffer(request, attestation).getOrThrow().offerUrl
    }

    /**
     * The wallet's PID shown for the passport read, for the server to compare its personal number
     * with the MRZ: CBOR [the PID's issuerAuth, its personal number IssuerSignedItemBytes, the
     * PID device key's signature (DER) over the SOD].
     */
    private fun pidProof(sod: ByteArray): ByteArray {
        val pid = walletCoreDocumentsController.getAllIssuedDocuments().firstOrNull { it.toDocumentIdentifier() == DocumentIdentifier.MdocPid }
            ?: throw IllegalStateException(NO_PID)
        val data = pid.data as MsoMdocData
        val item = data.claims.first { it.identifier == PERSONAL_NUMBER }.issuerSignedItem
        return CBORObject.NewArray()
            .Add(CBORObject.DecodeFromBytes(data.issuerAuth))
            .Add(CBORObject.FromObjectAndTag(item, 24))
            .Add(pid.sign(sod).getOrThrow().toDer())
            .EncodeToBytes()
    }

    private companion object {
        const val PERSONAL_NUMBER = "personal_administrative_number"
        const val PHOTO_ID_CANCELLED = "cancelled"
        const val PHOTO_ID_FAILED = "PhotoID could not be issued"
        const val NO_PID = "The wallet holds no PID"
        const val PID_OFFER_FAILED = "The PID offer could not be issued"
    }
}
