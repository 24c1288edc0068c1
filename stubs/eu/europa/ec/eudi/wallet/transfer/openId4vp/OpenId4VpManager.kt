// Stand-in for the EU wallet core's OpenID4VP part (its Android library needs an identity library
// that is not served): resolves a verifier's request with siop-openid4vp-kt (DCQL queries for mdocs
// and SD-JWT VCs), answers it with mdoc DeviceResponses bound to an OpenID4VP session transcript and
// SD-JWT VC presentations (sdjwt-kt: the chosen disclosures and a key-binding JWT for the verifier's
// client id and nonce, signed by the document's device key), and posts them.
package eu.europa.ec.eudi.wallet.transfer.openId4vp

import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.iso18013.transfer.readerauth.ReaderTrustStore
import eu.europa.ec.eudi.iso18013.transfer.response.DisclosedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.DocItem
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocument
import eu.europa.ec.eudi.iso18013.transfer.response.RequestedDocuments
import eu.europa.ec.eudi.iso18013.transfer.response.device.DeviceResponse
import eu.europa.ec.eudi.iso18013.transfer.response.device.MsoMdocItem
import eu.europa.ec.eudi.iso18013.transfer.response.device.ProcessedDeviceRequest
import com.nimbusds.jose.JWSAlgorithm
import eu.europa.ec.eudi.openid4vp.Consensus
import eu.europa.ec.eudi.openid4vp.DispatchOutcome
import eu.europa.ec.eudi.openid4vp.JarConfiguration
import eu.europa.ec.eudi.openid4vp.OpenId4VPSpec
import eu.europa.ec.eudi.openid4vp.PreregisteredClient
import eu.europa.ec.eudi.openid4vp.PresentationQuery
import eu.europa.ec.eudi.openid4vp.Resolution
import eu.europa.ec.eudi.openid4vp.ResolvedRequestObject
import eu.europa.ec.eudi.openid4vp.ResponseMode
import eu.europa.ec.eudi.openid4vp.SiopOpenId4VPConfig
import eu.europa.ec.eudi.openid4vp.SiopOpenId4Vp
import eu.europa.ec.eudi.openid4vp.SupportedClientIdScheme
import eu.europa.ec.eudi.openid4vp.VPConfiguration
import eu.europa.ec.eudi.openid4vp.VerifiablePresentation
import eu.europa.ec.eudi.openid4vp.VpContent
import eu.europa.ec.eudi.openid4vp.VpFormat
import eu.europa.ec.eudi.openid4vp.VpFormats
import eu.europa.ec.eudi.openid4vp.X509CertificateTrust
import eu.europa.ec.eudi.openid4vp.dcql.ClaimPathElement
import eu.europa.ec.eudi.openid4vp.dcql.CredentialQuery
import eu.europa.ec.eudi.openid4vp.dcql.QueryId
import eu.europa.ec.eudi.sdjwt.DefaultSdJwtOps
import eu.europa.ec.eudi.sdjwt.NimbusSdJwtOps
import eu.europa.ec.eudi.sdjwt.vc.ClaimPath as SdJwtClaimPath
import eu.europa.ec.eudi.sdjwt.vc.ClaimPathElement as SdJwtClaimPathElement
import eu.europa.ec.eudi.wallet.document.DocumentManager
import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocData
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcData
import eu.europa.ec.eudi.wallet.document.jwsSigner
import eu.europa.ec.eudi.wallet.document.publicJwk
import eu.europa.ec.eudi.wallet.internal.AptitudeDemoTrust
import eu.europa.ec.eudi.wallet.internal.DemoReaderWarning
import io.ktor.client.HttpClient
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.Date
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import lv.sollevel.edim.debug.OpenId4VpClientIdSchemeInterop
import lv.sollevel.edim.debug.SessionTranscriptDebug

/** A requested SD-JWT VC claim, by its path. */
data class SdJwtVcItem(val path: List<String>) : DocItem

/** A verifier's request as resolved: what it asks for and who asks. */
class ResolvedPresentation internal constructor(
    val requestedDocuments: RequestedDocuments,
    val verifierName: String,
    internal val requestObject: ResolvedRequestObject.OpenId4VPAuthorization,
    internal val queryIds: Map<String, QueryId>,
)

class OpenId4VpManager(
    private val documentManager: DocumentManager,
    readerTrustStore: () -> ReaderTrustStore?,
    preregisteredClients: Map<String, PreregisteredClient>,
    ktorHttpClientFactory: () -> HttpClient,
) {
    /** A verifier's certificate chain is trusted by the reader trust store or by the demo verifier switches. */
    private val trust = X509CertificateTrust { chain ->
        readerTrustStore()?.validateCertificationTrustPath(chain) == true ||
            AptitudeDemoTrust.accepts(chain) || DemoReaderWarning.accepts(chain)
    }

    private val siop = SiopOpenId4Vp(
        SiopOpenId4VPConfig(
            jarConfiguration = JarConfiguration.Default,
            vpConfiguration = VPConfiguration(vpFormats = VpFormats(VpFormat.SdJwtVc.ES256, VpFormat.MsoMdoc.ES256)),
            supportedClientIdSchemes = listOf(
                OpenId4VpClientIdSchemeInterop.toSupportedClientIdScheme(preregisteredClients),
                SupportedClientIdScheme.X509SanDns(trust),
                SupportedClientIdScheme.X509SanUri(trust),
            ),
        ),
        ktorHttpClientFactory,
    )

    /** Fetches and checks the request of an openid4vp URI; each query is matched to every stored document of its format and docType or vct. */
    suspend fun resolveRequestUri(uri: String): ResolvedPresentation {
        val request = when (val resolution = siop.resolveRequestUri(uri)) {
            is Resolution.Success -> resolution.requestObject as? ResolvedRequestObject.OpenId4VPAuthorization
                ?: throw IllegalArgumentException("Not a presentation request")
            is Resolution.Invalid -> throw IllegalArgumentException("Invalid request: ${resolution.error}")
        }
        val query = request.presentationQuery as? PresentationQuery.ByDigitalCredentialsQuery
            ?: throw IllegalArgumentException("Only DCQL queries are supported")
        val issued = documentManager.getDocuments().filterIsInstance<IssuedDocument>()
        val queryIds = mutableMapOf<String, QueryId>()
        val requested = query.value.credentials.flatMap { credential ->
            val documents = issued.filter { it.answers(credential) }
                .ifEmpty { throw IllegalArgumentException("No ${credential.format.value} document for ${credential.meta}") }
            documents.map { document ->
                queryIds[document.id] = credential.id
                val items = credential.claims.orEmpty().associate { claim ->
                    val path = claim.path?.value?.map { (it as? ClaimPathElement.Claim)?.name ?: it.toString() }.orEmpty()
                    val item = if (document.data is SdJwtVcData) SdJwtVcItem(path) else MsoMdocItem(claim.namespace?.value ?: path[0], claim.claimName?.value ?: path[1])
                    item to false
                }
                RequestedDocument(document.id, items, null)
            }
        }
        return ResolvedPresentation(RequestedDocuments(requested), request.client.id.clientId, request, queryIds)
    }

    /** Posts the presentations of the disclosed documents; the verifier's redirect URI, if it gives one. */
    suspend fun sendResponse(presentation: ResolvedPresentation, disclosedDocuments: DisclosedDocuments): URI? {
        val request = presentation.requestObject
        // This stub refuses any response mode other than direct_post, so a verifier that asks for
        // direct_post.jwt gets an IllegalArgumentException here and receives nothing. The EU
        // wallet core also handles direct_post.jwt by encrypting the response to the verifier's
        // key.
        val responseUri = (request.responseMode as? ResponseMode.DirectPost)?.responseURI?.toString()
            ?: throw IllegalArgumentException("Only direct_post is supported")
        val transcript = sessionTranscript(request.client.id.clientId, responseUri, request.nonce)
        val processed = ProcessedDeviceRequest(documentManager, transcript, presentation.requestedDocuments)
        val presentations = disclosedDocuments.associate { disclosed ->
            val document = documentManager.getDocumentById(disclosed.documentId) as? IssuedDocument
            val token = if (document?.data is SdJwtVcData) {
                sdJwtPresentation(document, disclosed.disclosedItems.filterIsInstance<SdJwtVcItem>(), request.client.id.clientId, request.nonce)
            } else {
                val response = processed.generateResponse(DisclosedDocuments(listOf(disclosed))).getOrThrow() as DeviceResponse
                Base64.getUrlEncoder().withoutPadding().encodeToString(response.deviceResponseBytes)
            }
            presentation.queryIds.getValue(disclosed.documentId) to VerifiablePresentation.Generic(token)
        }
        return when (val outcome = siop.dispatch(request, Consensus.PositiveConsensus.VPTokenConsensus(VpContent.DCQL(presentations)), null)) {
            is DispatchOutcome.VerifierResponse.Accepted -> outcome.redirectURI
            is DispatchOutcome.VerifierResponse.Rejected -> throw IllegalStateException("Verifier rejected the response")
            else -> throw IllegalStateException("Unexpected dispatch outcome")
        }
    }

    /** The document answers a DCQL credential query of its format and type. */
    private fun IssuedDocument.answers(credential: CredentialQuery): Boolean = when (val data = data) {
        is MsoMdocData -> credential.format.value == OpenId4VPSpec.FORMAT_MSO_MDOC &&
            credential.meta?.get("doctype_value")?.jsonPrimitive?.content == data.format.docType
        is SdJwtVcData -> credential.format.value == OpenId4VPSpec.FORMAT_SD_JWT_VC &&
            credential.meta?.get("vct_values")?.jsonArray.orEmpty().any { it.jsonPrimitive.content == data.format.vct }
    }

    /** The issuer JWT with the disclosures of [items] and a key-binding JWT (aud, nonce, iat, sd_hash) by the device key. */
    private suspend fun sdJwtPresentation(document: IssuedDocument, items: List<SdJwtVcItem>, clientId: String, nonce: String): String =
        with(DefaultSdJwtOps) {
            val paths = items.map { item -> SdJwtClaimPath(item.path.map { SdJwtClaimPathElement.Claim(it) }) }.toSet()
            val presented = checkNotNull(unverifiedIssuanceFrom((document.data as SdJwtVcData).sdJwtVc).getOrThrow().present(paths)) {
                "The requested claims are not in the document"
            }
            val keyBinding = with(document.secureArea) {
                NimbusSdJwtOps.kbJwtIssuer(jwsSigner(document.keyAlias), JWSAlgorithm.ES256, publicJwk(document.keyAlias)) {
                    audience(clientId).claim("nonce", nonce).issueTime(Date())
                }
            }
            presented.serializeWithKeyBinding(keyBinding).getOrThrow()
        }

    /** OpenID4VP session transcript [null, null, ["OpenID4VPHandover", sha256([clientId, nonce, null, responseUri])]] (no encryption key). */
    private fun sessionTranscript(clientId: String, responseUri: String, nonce: String): ByteArray {
        val handoverInfo = CBORObject.NewArray().Add(clientId).Add(nonce).Add(CBORObject.Null).Add(responseUri).EncodeToBytes()
        val handover = CBORObject.NewArray().Add("OpenID4VPHandover").Add(MessageDigest.getInstance("SHA-256").digest(handoverInfo))
        SessionTranscriptDebug.logHandover(clientId, responseUri, nonce, null, handoverInfo, handover.EncodeToBytes())
        val transcript = CBORObject.NewArray().Add(CBORObject.Null).Add(CBORObject.Null).Add(handover).EncodeToBytes()
        SessionTranscriptDebug.logTranscript(clientId, responseUri, nonce, null, transcript)
        return transcript
    }
}
