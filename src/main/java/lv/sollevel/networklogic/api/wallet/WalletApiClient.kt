/*
 * The wallet backend's operations, each reporting its outcome as a Result instead of throwing.
 * Signing and sealing return a request id; downloadDocument and closeSigningSession take that id,
 * so they come after a successful sign or seal.
 */
package lv.sollevel.networklogic.api.wallet

import java.io.File
import lv.sollevel.networklogic.model.user.DocumentOfferResponse
import lv.sollevel.networklogic.model.wallet.EParakstIdentitiesResponse
import lv.sollevel.networklogic.model.wallet.EParakstIdentitiesUrlResponse
import lv.sollevel.networklogic.model.wallet.PassportPhotoIdEvidenceRequest
import lv.sollevel.networklogic.model.wallet.SignDocumentRequest
import lv.sollevel.networklogic.model.wallet.SignDocumentResponse
import lv.sollevel.networklogic.model.wallet.ValidateContainerResponse
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The wallet backend: document offers, passport PhotoID, eParaksts identities, signing, sealing
 * and container validation.
 */
interface WalletApiClient {
    /**
     * The enum keeps callers to the offered document types.
     */
    suspend fun getDocumentOffer(documentType: DocumentType): Result<DocumentOfferResponse>

    /**
     * walletAttestation is a wallet unit attestation string, such as
     * AttestationApiClient.getWalletUnitAttestation returns.
     */
    suspend fun getPassportPhotoIdOffer(
        evidence: PassportPhotoIdEvidenceRequest,
        walletAttestation: String
    ): Result<DocumentOfferResponse>

    /**
     * The response holds the eParaksts address; its result comes back as a token to
     * getEParakstIdentities.
     */
    suspend fun getEParakstIdentitiesUrl(redirectUrl: String): Result<EParakstIdentitiesUrlResponse>

    suspend fun getEParakstIdentities(token: String): Result<EParakstIdentitiesResponse>

    /**
     * The request's sid picks the eParaksts identity, and file is the document uploaded.
     */
    suspend fun signDocument(requestBody: SignDocumentRequest, file: File): Result<SignDocumentResponse>

    /**
     * This takes the same request and response types as signDocument.
     */
    suspend fun sealDocument(requestBody: SignDocumentRequest, file: File): Result<SignDocumentResponse>

    suspend fun validateContainer(file: File): Result<ValidateContainerResponse>

    suspend fun downloadDocument(requestId: String): Result<Response<ResponseBody>>

    /**
     * The order (requestId, type) is the reverse of WalletApi.closeSigningSession's path
     * parameters.
     */
    suspend fun closeSigningSession(requestId: String, type: String): Result<Unit>
}
