// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): the issuance manager the wallet creates, running OpenID4VCI (openid4vci-kt) against a
// credential issuer through HTTP clients made by ktorHttpClientFactory and storing what it issues
// in documentManager. Each credential's proof of possession is signed by the device key that the
// document's secure area holds; the wallet unit attestation, when set, travels as the client
// attestation. Hosts under .example go to the server that the system property
// lv.sollevel.backendUrl names, as the app's other HTTP clients do.
package eu.europa.ec.eudi.wallet.issue.openid4vci

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jwt.SignedJWT
import eu.europa.ec.eudi.openid4vci.AccessTokenOption
import eu.europa.ec.eudi.openid4vci.AuthorizationCode
import eu.europa.ec.eudi.openid4vci.AuthorizeIssuanceConfig
import eu.europa.ec.eudi.openid4vci.AuthorizedRequest
import eu.europa.ec.eudi.openid4vci.Client
import eu.europa.ec.eudi.openid4vci.Credential
import eu.europa.ec.eudi.openid4vci.CredentialConfigurationIdentifier
import eu.europa.ec.eudi.openid4vci.CredentialIssuerId
import eu.europa.ec.eudi.openid4vci.CredentialIssuerMetadata
import eu.europa.ec.eudi.openid4vci.CredentialOffer
import eu.europa.ec.eudi.openid4vci.CredentialOfferRequestResolver
import eu.europa.ec.eudi.openid4vci.CredentialResponseEncryptionPolicy
import eu.europa.ec.eudi.openid4vci.IssuanceRequestPayload
import eu.europa.ec.eudi.openid4vci.Issuer
import eu.europa.ec.eudi.openid4vci.JwtBindingKey
import eu.europa.ec.eudi.openid4vci.KeyGenerationConfig
import eu.europa.ec.eudi.openid4vci.MsoMdocCredential
import eu.europa.ec.eudi.openid4vci.OpenId4VCIConfig
import eu.europa.ec.eudi.openid4vci.ParUsage
import eu.europa.ec.eudi.openid4vci.PopSigner
import eu.europa.ec.eudi.openid4vci.SdJwtVcCredential
import eu.europa.ec.eudi.openid4vci.SubmissionOutcome
import eu.europa.ec.eudi.wallet.document.DocumentId
import eu.europa.ec.eudi.wallet.document.DocumentManager
import eu.europa.ec.eudi.wallet.document.UnsignedDocument
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcFormat
import eu.europa.ec.eudi.wallet.document.jwsSigner
import eu.europa.ec.eudi.wallet.document.publicJwk
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.request.get
import io.ktor.http.Url
import io.ktor.serialization.kotlinx.json.json
import java.net.URI
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class DefaultOpenId4VciManager(
    private val documentManager: DocumentManager,
    /** The credential issuer that issuance by configuration identifier asks. */
    private val issuerUrl: String,
    private val ktorHttpClientFactory: () -> HttpClient,
) : OpenId4VciManager {
    private var walletUnitAttestation: String? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun getIssuerMetadata(): Result<CredentialIssuerMetadata> = runCatching {
        val issuerId = CredentialIssuerId(issuerUrl).getOrThrow()
        httpClient().use { Issuer.metaData(it, issuerId).first }
    }

    /** The offer with its issuer's metadata, the configurations it offers and its transaction code. */
    override fun resolveDocumentOffer(offerUri: String, onResolvedOffer: OpenId4VciManager.OnResolvedOffer) {
        scope.launch {
            val offer = runCatching { CredentialOfferRequestResolver(::httpClient).resolve(offerUri).getOrThrow() }
            onResolvedOffer.onResolvedOffer(offer.fold({ OfferResult.Success(it.toOffer()) }, { OfferResult.Failure(it) }))
        }
    }

    private fun CredentialOffer.toOffer() = Offer(
        issuerMetadata = credentialIssuerMetadata,
        offeredDocuments = credentialConfigurationIdentifiers.map {
            Offer.OfferedDocument(credentialIssuerMetadata.credentialConfigurationsSupported.getValue(it))
        },
        txCodeSpec = grants?.preAuthorizedCode()?.txCode,
    )

    /** Pre-authorized code flow of the offer, with the transaction code when the offer asks one. */
    override fun issueDocumentByOfferUri(offerUri: String, txCode: String?, onIssueEvent: OpenId4VciManager.OnIssueEvent) {
        scope.launch {
            runCatching { Issuer.make(config(), offerUri, ::httpClient).getOrThrow() }
                .onSuccess { issuer -> issue(issuer, onIssueEvent) { authorizeWithPreAuthorizationCode(txCode, AccessTokenOption.AsRequested) } }
                .onFailure { onIssueEvent.onResult(IssueEvent.Failure(it)) }
        }
    }

    /**
     * Wallet-initiated issuance at issuerUrl: authorization code flow, the user agent's part done
     * by following the authorization server's redirect (its sign-in is not this client's).
     */
    override fun issueDocumentByConfigurationIdentifier(credentialConfigurationId: String, onIssueEvent: OpenId4VciManager.OnIssueEvent) {
        scope.launch {
            runCatching {
                val issuerId = CredentialIssuerId(issuerUrl).getOrThrow()
                Issuer.makeWalletInitiated(config(), issuerId, listOf(CredentialConfigurationIdentifier(credentialConfigurationId)), ::httpClient)
                    .getOrThrow()
            }
                .onSuccess { issuer -> issue(issuer, onIssueEvent) { authorizeInUserAgent() } }
                .onFailure { onIssueEvent.onResult(IssueEvent.Failure(it)) }
        }
    }

    override fun setClientAttestation(walletUnitAttestation: String?) {
        this.walletUnitAttestation = walletUnitAttestation
    }

    private suspend fun Issuer.authorizeInUserAgent(): Result<AuthorizedRequest> = runCatching {
        val prepared = prepareAuthorizationRequest().getOrThrow()
        val redirect = httpClient().use { client ->
            client.config { followRedirects = false }.toIssuer().use { it.get(prepared.authorizationCodeURL.toString()) }
        }.headers["Location"]?.let(::Url) ?: error("The authorization server did not redirect back")
        val code = redirect.parameters["code"] ?: error(redirect.parameters["error"] ?: "No authorization code")
        prepared.authorizeWithAuthorizationCode(AuthorizationCode(code), redirect.parameters["state"].orEmpty()).getOrThrow()
    }

    /** Authorizes, then requests and stores each offered credential; only failures before any document are a Failure. */
    private suspend fun issue(issuer: Issuer, onIssueEvent: OpenId4VciManager.OnIssueEvent, authorize: suspend Issuer.() -> Result<AuthorizedRequest>) {
        val offer = issuer.credentialOffer
        val configurations = runCatching {
            offer.credentialConfigurationIdentifiers.map { it to offer.credentialIssuerMetadata.credentialConfigurationsSupported.getValue(it) }
        }.getOrElse { return onIssueEvent.onResult(IssueEvent.Failure(it)) }
        onIssueEvent.onResult(IssueEvent.Started(configurations.size))
        var authorized = issuer.authorize().getOrElse { return onIssueEvent.onResult(IssueEvent.Failure(it)) }
        val issued = mutableListOf<DocumentId>()
        for ((id, configuration) in configurations) {
            val name = configuration.display.firstOrNull()?.name ?: id.value
            var unsigned: UnsignedDocument? = null
            runCatching {
                val format = Offer.OfferedDocument(configuration).documentFormat ?: error("Unsupported credential format of $name")
                val document = documentManager.createDocument(format, name).also { unsigned = it }
                val (next, outcome) = with(issuer) {
                    authorized.requestSingle(IssuanceRequestPayload.ConfigurationBased(id, null), popSigner(document)).getOrThrow()
                }
                authorized = next
                val credential = when (outcome) {
                    is SubmissionOutcome.Success -> outcome.credentials.single().credential as? Credential.Str
                    is SubmissionOutcome.Failed -> throw outcome.error
                    is SubmissionOutcome.Deferred -> error("Deferred issuance is not supported")
                } ?: error("The issuer's credential is not a string")
                // An SD-JWT VC comes in its compact serialisation, an mdoc as its base64url IssuerSigned.
                val issuerData = if (format is SdJwtVcFormat) credential.value.toByteArray() else Base64.getUrlDecoder().decode(credential.value.trimEnd('='))
                documentManager.storeIssuedDocument(document, issuerData)
            }.onSuccess { stored ->
                issued += stored.id
                val type = when (configuration) {
                    is MsoMdocCredential -> configuration.docType
                    is SdJwtVcCredential -> configuration.type
                    else -> ""
                }
                onIssueEvent.onResult(IssueEvent.DocumentIssued(stored.id, stored.name, type))
            }.onFailure { cause ->
                unsigned?.let { documentManager.deleteDocumentById(it.id) }
                onIssueEvent.onResult(IssueEvent.DocumentFailed(name, cause))
            }
        }
        onIssueEvent.onResult(IssueEvent.Finished(issued))
    }

    private fun config(): OpenId4VCIConfig {
        val clientId = walletUnitAttestation?.let { runCatching { SignedJWT.parse(it).jwtClaimsSet.subject }.getOrNull() } ?: CLIENT_ID
        return OpenId4VCIConfig(
            client = Client.Public(clientId),
            authFlowRedirectionURI = URI.create(REDIRECT_URI),
            keyGenerationConfig = KeyGenerationConfig.ecOnly(Curve.P_256),
            credentialResponseEncryptionPolicy = CredentialResponseEncryptionPolicy.SUPPORTED,
            authorizeIssuanceConfig = AuthorizeIssuanceConfig.FAVOR_SCOPES,
            parUsage = ParUsage.Never,
        )
    }

    /**
     * A client over the factory's (closed with it) that reads and writes JSON bodies as openid4vci
     * expects, sends the attestation and reaches .example hosts on the configured server.
     */
    private fun httpClient(): HttpClient {
        val base = ktorHttpClientFactory()
        return base.config { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }.toIssuer()
            .also { client -> client.coroutineContext[Job]?.invokeOnCompletion { base.close() } }
    }

    private fun HttpClient.toIssuer(): HttpClient = apply {
        plugin(HttpSend).intercept { request ->
            walletUnitAttestation?.let { request.headers[CLIENT_ATTESTATION_HEADER] = it }
            val backend = System.getProperty(BACKEND_URL_PROPERTY)?.let(::Url)
            if (backend != null && request.url.host.endsWith(".example")) {
                request.url.protocol = backend.protocol
                request.url.host = backend.host
                request.url.port = backend.port
            }
            execute(request)
        }
    }

    /** Proofs of possession signed (ES256) by the document's device key in its secure area. */
    private fun popSigner(document: UnsignedDocument): PopSigner = with(document.secureArea) {
        PopSigner.Jwt(JWSAlgorithm.ES256, JwtBindingKey.Jwk(publicJwk(document.keyAlias)), jwsSigner(document.keyAlias))
    }

    private companion object {
        const val CLIENT_ID = "edim-wallet"
        const val REDIRECT_URI = "eudi-openid4ci://authorize"
        const val CLIENT_ATTESTATION_HEADER = "OAuth-Client-Attestation"
        const val BACKEND_URL_PROPERTY = "lv.sollevel.backendUrl"
    }
}
