// Stand-in for com.android.identity (not served): reads an ISO 18013-5 MobileSecurityObject and
// builds the static authentication data that ties issuer-signed items to their issuerAuth.
package com.android.identity.mdoc.mso

import com.android.identity.crypto.EcPublicKey
import com.upokecenter.cbor.CBORObject
import java.time.Instant

class MobileSecurityObjectParser(private val encodedMobileSecurityObject: ByteArray) {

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
