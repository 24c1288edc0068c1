/*
 * Turns issuer-signed mdoc bytes into certified credentials on a stored document, and builds new
 * mdoc credentials bound to that document. storeIssuedDocument decodes the IssuerSigned CBOR and
 * takes the MSO from the COSE_Sign1 issuerAuth. It parses the MSO, patching in a missing device
 * key through prepareMsoForParsing, and compares that key with the request's key. It then
 * certifies every pending credential with static auth data and the MSO validity dates, and saves
 * the namespaced data. If parsing fails, a diagnostic dump with hashes and truncated values is
 * logged before the error is rethrown, and the logging helpers never let their own failures
 * escape.
 */
package eu.europa.ec.eudi.wallet.document.internal

import COSE.Message
import COSE.MessageTag
import COSE.Sign1Message
import android.util.Log
import com.android.identity.android.securearea.ScreenLockRequiredException
import com.android.identity.document.Document
import com.android.identity.mdoc.credential.MdocCredential
import com.android.identity.mdoc.mso.MobileSecurityObjectParser
import com.android.identity.mdoc.mso.StaticAuthDataGenerator
import com.android.identity.securearea.CreateKeySettings
import com.android.identity.securearea.SecureArea
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.wallet.document.UnsignedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import java.security.MessageDigest

private const val MSO_STORE_LOG_TAG = "MsoMdocStore"

@Throws(ScreenLockRequiredException::class)
internal fun MsoMdocFormat.createCredential(
    domain: String,
    identityDocument: Document,
    secureArea: SecureArea,
    createKeySettings: CreateKeySettings,
): MdocCredential {
    // A null asReplacementForIdentifier makes this a fresh credential rather than a replacement,
    // and the docType comes from the MsoMdocFormat receiver.
    return MdocCredential(
        document = identityDocument,
        asReplacementForIdentifier = null,
        domain = domain,
        secureArea = secureArea,
        createKeySettings = createKeySettings,
        docType = docType
    )
}


internal fun MsoMdocFormat.storeIssuedDocument(
    unsignedDocument: UnsignedDocument,
    identityDocument: Document,
    data: ByteArray,
    checkDevicePublicKey: Boolean,
) {
    val issuerSigned = CBORObject.DecodeFromBytes(data)
    // issuerAuth is re-encoded to raw bytes because both the COSE decoder and
    // StaticAuthDataGenerator below take bytes, not a CBORObject.
    val issuerAuthBytes = issuerSigned["issuerAuth"].EncodeToBytes()
    val issuerAuth = Message
        .DecodeFromBytes(issuerAuthBytes, MessageTag.Sign1) as Sign1Message
    val mso = issuerAuth.GetContent()
    val msoObject = mso.getEmbeddedCBORObject()
    val parseInput = prepareMsoForParsing(msoObject, unsignedDocument)

    // A parse failure is logged with diagnostics and then rethrown unchanged, so callers see the
    // parser's own exception.
    val parsedMso = runCatching {
        MobileSecurityObjectParser(parseInput.msoBytes).parse()
    }.getOrElse { throwable ->
        logMsoParseDiagnostics(
            unsignedDocument = unsignedDocument,
            issuerSignedBytes = data,
            issuerSigned = issuerSigned,
            issuerAuthBytes = issuerAuthBytes,
            msoObject = msoObject,
            parseInput = parseInput,
            error = throwable
        )
        throw throwable
    }

    // When the fallback was used, the MSO carried no device key of its own, so this counts as a
    // mismatch even though the patched key equals the request key. With checkDevicePublicKey
    // false, any mismatch is ignored and storing goes on.
    if (parseInput.usedRequestDeviceKeyFallback ||
        parsedMso.deviceKey != unsignedDocument.keyInfo.publicKey
    ) {
        val errorMessage = "Public key in MSO does not match the one in the request"
        if (checkDevicePublicKey) {
            throw IllegalArgumentException(errorMessage)
        }
    }
    val nameSpaces = issuerSigned["nameSpaces"]
    val digestIdMapping = nameSpaces.toDigestIdMapping()
    // Every pending credential is certified with the same static auth data and the validity window
    // from the parsed MSO.
    val staticAuthData = StaticAuthDataGenerator(
        digestIdMapping = digestIdMapping,
        issuerAuth = issuerAuthBytes,
    ).generate()
    identityDocument.pendingCredentials.forEach { credential ->
        credential.certify(staticAuthData, parsedMso.validFrom, parsedMso.validUntil)
    }

    // Namespaced data is written only after certification, so a parse or key-check failure above
    // leaves the document's data untouched.
    identityDocument.apply { setNameSpacedData(nameSpaces.asNameSpacedData()) }
}

/**
 * Returns the MSO bytes to parse. When the MSO lacks `deviceKeyInfo.deviceKey` (or it is null),
 * a copy is patched with the request's public key so that the parser can still read it.
 */
private fun prepareMsoForParsing(
    msoObject: CBORObject,
    unsignedDocument: UnsignedDocument,
): MsoParseInput {
    // The lookup is wrapped because indexing can throw when deviceKeyInfo is not a map. The result
    // is true only when the entry exists and is not CBOR null.
    val hasDeviceKey = runCatching {
        msoObject["deviceKeyInfo"]["deviceKey"]
    }.getOrNull()?.let { !it.isNull } == true

    if (hasDeviceKey) {
        return MsoParseInput(
            msoBytes = msoObject.EncodeToBytes(),
            usedRequestDeviceKeyFallback = false,
        )
    }

    // An encode/decode round trip makes a deep copy, so the original msoObject stays unpatched for
    // the hashes and previews in logMsoParseDiagnostics.
    val fallbackMso = CBORObject.DecodeFromBytes(msoObject.EncodeToBytes())
    // An existing non-null deviceKeyInfo map is reused; otherwise a new empty map is inserted into
    // the copy.
    val deviceKeyInfo = runCatching { fallbackMso["deviceKeyInfo"] }
        .getOrNull()
        ?.takeUnless { it.isNull }
        ?: CBORObject.NewMap().also { fallbackMso["deviceKeyInfo"] = it }

    // The request key is turned into its COSE key bytes and decoded back into CBOR so it can sit
    // in the map as a structured value.
    deviceKeyInfo["deviceKey"] = CBORObject.DecodeFromBytes(unsignedDocument.keyInfo.publicKey.toCoseBytes)
    safeLogWarn(
        "MSO deviceKeyInfo.deviceKey missing/null; using request public key as parser fallback " +
                "docId=${unsignedDocument.id} name=${unsignedDocument.name} " +
                "docType=${runCatching { fallbackMso["docType"]?.AsString() }.getOrNull()}"
    )
    return MsoParseInput(
        msoBytes = fallbackMso.EncodeToBytes(),
        usedRequestDeviceKeyFallback = true,
    )
}

/**
 * Each MSO field lookup is wrapped so that a malformed MSO cannot throw again while the report on
 * the first error is being built.
 */
private fun logMsoParseDiagnostics(
    unsignedDocument: UnsignedDocument,
    issuerSignedBytes: ByteArray,
    issuerSigned: CBORObject,
    issuerAuthBytes: ByteArray,
    msoObject: CBORObject,
    parseInput: MsoParseInput,
    error: Throwable,
) {
    val deviceKeyInfo = runCatching { msoObject["deviceKeyInfo"] }.getOrNull()
    val deviceKey = runCatching { deviceKeyInfo?.get("deviceKey") }.getOrNull()
    val valueDigests = runCatching { msoObject["valueDigests"] }.getOrNull()
    val validityInfo = runCatching { msoObject["validityInfo"] }.getOrNull()
    val messageBuilder = StringBuilder()
    messageBuilder.append("Failed to parse issuer-provided MSO while storing issued document")
    messageBuilder.append(" docId=").append(unsignedDocument.id)
    messageBuilder.append(" name=").append(unsignedDocument.name)
    messageBuilder.append(" format=").append(unsignedDocument.format::class.simpleName)
    messageBuilder.append(" docType=").append(runCatching { msoObject["docType"]?.AsString() }.getOrNull())
    // Short SHA-256 prefixes identify each payload without writing it in full to the log.
    messageBuilder.append(" issuerSignedSha256=").append(sha256Prefix(issuerSignedBytes))
    messageBuilder.append(" issuerAuthSha256=").append(sha256Prefix(issuerAuthBytes))
    messageBuilder.append(" msoSha256=").append(sha256Prefix(msoObject.EncodeToBytes()))
    messageBuilder.append(" parseInputSha256=").append(sha256Prefix(parseInput.msoBytes))
    messageBuilder.append(" usedRequestDeviceKeyFallback=").append(parseInput.usedRequestDeviceKeyFallback)
    messageBuilder.append(" issuerSignedKeys=")
        .append(issuerSigned.keys.mapNotNull { key -> runCatching { key.AsString() }.getOrNull() })
    messageBuilder.append(" deviceKeyInfo=").append(cborPreview(deviceKeyInfo))
    messageBuilder.append(" deviceKey=").append(cborPreview(deviceKey))
    messageBuilder.append(" valueDigestsKeys=").append(cborMapKeys(valueDigests))
    messageBuilder.append(" validityInfo=").append(cborPreview(validityInfo))
    messageBuilder.append(" msoPreview=").append(cborPreview(msoObject))
    messageBuilder.append(" requestPublicKeyClass=").append(unsignedDocument.keyInfo.publicKey::class.java.name)
    messageBuilder.append(" requestPublicKey=").append(unsignedDocument.keyInfo.publicKey)

    safeLogError(messageBuilder.toString(), error)
}

/**
 * runCatching keeps any failure to log from spreading into the storing flow.
 */
private fun safeLogWarn(message: String) {
    runCatching { Log.w(MSO_STORE_LOG_TAG, message) }
}

private fun safeLogError(message: String, error: Throwable) {
    runCatching { Log.e(MSO_STORE_LOG_TAG, message, error) }
}

/**
 * Numeric keys are rendered with toString and all other keys with AsString. Keys that fail to
 * render are dropped rather than failing the list.
 */
private fun cborMapKeys(value: CBORObject?): List<String> {
    if (value == null || value.isNull) return emptyList()
    return value.keys.mapNotNull { key ->
        runCatching {
            if (key.isNumber) key.toString() else key.AsString()
        }.getOrNull()
    }
}

/**
 * The output is the CBOR type followed by the decoded value, for example "Map:{...}" cut to maxLen
 * characters. A missing value gives "<missing>" and CBOR null gives "null".
 */
private fun cborPreview(value: CBORObject?, maxLen: Int = 1200): String {
    if (value == null) return "<missing>"
    if (value.isNull) return "null"
    val type = value.type.toString()
    val decoded = runCatching { value.toObject().toString() }
        .getOrElse { "<unrenderable:${it.javaClass.simpleName}>" }
    return "$type:${decoded.take(maxLen)}"
}

/**
 * With the default of 8 bytes the result is 16 lowercase hex characters, two for each byte.
 */
private fun sha256Prefix(bytes: ByteArray, prefixBytes: Int = 8): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return digest.take(prefixBytes).joinToString(separator = "") { "%02x".format(it) }
}
