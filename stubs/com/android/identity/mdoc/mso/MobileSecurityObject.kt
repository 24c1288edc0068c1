// Stand-in for com.android.identity (not served): reads an ISO 18013-5 MobileSecurityObject and
// builds the static authentication data that ties issuer-signed items to their issuerAuth; and the
// IssuerSigned that the stand-in issuers (local credential issuer, sample documents) sign.
package com.android.identity.mdoc.mso

import COSE.AlgorithmID
import COSE.Attribute
import COSE.HeaderKeys
import COSE.OneKey
import COSE.Sign1Message
import com.android.identity.crypto.EcPublicKey
import com.upokecenter.cbor.CBORObject
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit

class MobileSecurityObjectParser(private val encodedMobileSecurityObject: ByteArray) {

    /**
     * This stub reads only the device key, which must be EC2 P-256, and the validity dates, while
     * the library's parser also gives the doc type, digest algorithm, value digests and signing
     * time.
     */
    fun parse(): MobileSecurityObject {
        val mso = CBORObject.DecodeFromBytes(encodedMobileSecurityObject)
        val coseKey = mso["deviceKeyInfo"]["deviceKey"]
        require(coseKey[CBORObject.FromObject(1)].AsInt32() == 2 && coseKey[CBORObject.FromObject(-1)].AsInt32() == 1) {
            "Device key is not an EC2 P-256 key"
        }
        val validity = mso["validityInfo"]
        return MobileSecurityObject(
            deviceKey = EcPublicKey.fromCoordinates(
                coseKey[CBORObject.FromObject(-2)].GetByteString(),
                coseKey[CBORObject.FromObject(-3)].GetByteString(),
            ),
            validFrom = validity["validFrom"].toInstant(),
            validUntil = validity["validUntil"].toInstant(),
        )
    }

    /** tdate: a date-time string, tagged 0. */
    private fun CBORObject.toInstant(): Instant = Instant.parse(AsString())
}

class MobileSecurityObject(
    val deviceKey: EcPublicKey,
    val validFrom: Instant,
    val validUntil: Instant,
)

/**
 * Static authentication data: the encoded IssuerSignedItemBytes of each name space and the
 * issuerAuth COSE_Sign1.
 */
class StaticAuthDataGenerator(
    private val digestIdMapping: Map<String, List<ByteArray>>,
    private val issuerAuth: ByteArray,
) {
    fun generate(): ByteArray {
        val mapping = CBORObject.NewOrderedMap()
        digestIdMapping.forEach { (nameSpace, items) ->
            mapping[nameSpace] = CBORObject.NewArray().apply { items.forEach { Add(CBORObject.DecodeFromBytes(it)) } }
        }
        return CBORObject.NewOrderedMap()
            .Add("digestIdMapping", mapping)
            .Add("issuerAuth", CBORObject.DecodeFromBytes(issuerAuth))
            .EncodeToBytes()
    }
}

/**
 * IssuerSigned: the elements of each name space as IssuerSignedItemBytes, and issuerAuth, a COSE_Sign1 by
 * [issuerKey] over the MSO that digests them, holds [deviceKey] and is valid for [validDays] from now.
 */
fun generateIssuerSigned(
    docType: String,
    nameSpaces: Map<String, Map<String, CBORObject>>,
    deviceKey: EcPublicKey,
    issuerKey: KeyPair,
    validDays: Long,
): ByteArray {
    val random = SecureRandom()
    var digestId = 0
    // Each name space's items: digest ID to IssuerSignedItemBytes.
    val items = nameSpaces.mapValues { (_, elements) ->
        elements.map { (name, value) ->
            val item = CBORObject.NewOrderedMap()
                .Add("digestID", digestId)
                .Add("random", ByteArray(16).also(random::nextBytes))
                .Add("elementIdentifier", name)
                .Add("elementValue", value)
            digestId++ to CBORObject.FromObjectAndTag(item.EncodeToBytes(), 24)
        }
    }
    val valueDigests = CBORObject.NewMap()
    val issuerNameSpaces = CBORObject.NewMap()
    items.forEach { (nameSpace, nameSpaceItems) ->
        val digests = CBORObject.NewMap()
        nameSpaceItems.forEach { (id, item) -> digests.Add(id, MessageDigest.getInstance("SHA-256").digest(item.EncodeToBytes())) }
        valueDigests.Add(nameSpace, digests)
        issuerNameSpaces.Add(nameSpace, CBORObject.NewArray().apply { nameSpaceItems.forEach { Add(it.second) } })
    }
    val coseKey = CBORObject.NewMap().Add(1, 2).Add(-1, 1).Add(-2, deviceKey.x).Add(-3, deviceKey.y)
    val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    fun date(instant: Instant) = CBORObject.FromObjectAndTag(instant.toString(), 0)
    val mso = CBORObject.NewOrderedMap()
        .Add("version", "1.0")
        .Add("digestAlgorithm", "SHA-256")
        .Add("valueDigests", valueDigests)
        .Add("deviceKeyInfo", CBORObject.NewMap().Add("deviceKey", coseKey))
        .Add("docType", docType)
        .Add(
            "validityInfo",
            CBORObject.NewOrderedMap().Add("signed", date(now)).Add("validFrom", date(now))
                .Add("validUntil", date(now.plus(validDays, ChronoUnit.DAYS))),
        )
    val issuerAuth = Sign1Message().apply {
        addAttribute(HeaderKeys.Algorithm, AlgorithmID.ECDSA_256.AsCBOR(), Attribute.PROTECTED)
        SetContent(CBORObject.FromObjectAndTag(mso.EncodeToBytes(), 24).EncodeToBytes())
        sign(OneKey(issuerKey.public, issuerKey.private))
    }
    return CBORObject.NewOrderedMap()
        .Add("nameSpaces", issuerNameSpaces)
        .Add("issuerAuth", CBORObject.DecodeFromBytes(issuerAuth.EncodeToBytes()))
        .EncodeToBytes()
}
