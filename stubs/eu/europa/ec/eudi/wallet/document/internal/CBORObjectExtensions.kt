// Stand-in for the EU wallet document manager's internal CBOR helpers (its Android library needs
// an identity library that is not served), used by the document storing code of that package.
package eu.europa.ec.eudi.wallet.document.internal

import com.android.identity.crypto.EcPublicKey
import com.android.identity.document.NameSpacedData
import com.upokecenter.cbor.CBORObject
import com.upokecenter.cbor.CBORType

/** The CBOR inside encoded-CBOR bytes: a bstr tagged 24, or the bare bstr. */
internal fun ByteArray.getEmbeddedCBORObject(): CBORObject =
    CBORObject.DecodeFromBytes(CBORObject.DecodeFromBytes(this).GetByteString())

/** IssuerSigned nameSpaces (name space to IssuerSignedItemBytes) as encoded items per name space. */
internal fun CBORObject.toDigestIdMapping(): Map<String, List<ByteArray>> =
    keys.associate { nameSpace -> nameSpace.AsString() to this[nameSpace].values.map { it.EncodeToBytes() } }

/** IssuerSigned nameSpaces as each element's encoded value by name space and identifier. */
internal fun CBORObject.asNameSpacedData(): NameSpacedData = NameSpacedData(
    keys.associate { nameSpace ->
        nameSpace.AsString() to this[nameSpace].values.associate { itemBytes ->
            val item = CBORObject.DecodeFromBytes(itemBytes.GetByteString())
            item["elementIdentifier"].AsString() to item["elementValue"].EncodeToBytes()
        }
    },
)

/** A COSE_Key (EC2, P-256) of the public key. */
internal val EcPublicKey.toCoseBytes: ByteArray
    get() = CBORObject.NewOrderedMap()
        .Add(1, 2)
        .Add(-1, 1)
        .Add(-2, x)
        .Add(-3, y)
        .EncodeToBytes()

/** The value as plain Kotlin: maps, lists, strings, numbers, booleans, byte arrays or null. */
internal fun CBORObject.toObject(): Any? = when (type) {
    CBORType.Map -> keys.associate { it.toObject() to this[it].toObject() }
    CBORType.Array -> values.map { it.toObject() }
    CBORType.TextString -> AsString()
    CBORType.ByteString -> GetByteString()
    CBORType.Boolean -> AsBoolean()
    CBORType.Integer -> if (CanValueFitInInt64()) AsInt64Value() else AsNumber().toString()
    CBORType.FloatingPoint -> AsDouble()
    else -> if (isNull || isUndefined) null else toString()
}
