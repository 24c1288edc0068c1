// Stand-in for com.android.identity (not served): parses ISO 18013-5 DeviceEngagement CBOR
// (version, security with the ephemeral device key, and device retrieval methods).
package com.android.identity.mdoc.engagement

import com.upokecenter.cbor.CBORObject
import com.upokecenter.cbor.CBORType

class EngagementParser(private val encodedEngagement: ByteArray) {

    fun parse(): Engagement {
        val map = CBORObject.DecodeFromBytes(encodedEngagement)
        require(map.type == CBORType.Map) { "DeviceEngagement is not a map" }
        val version = map[CBORObject.FromObject(0)]?.AsString()
            ?: throw IllegalArgumentException("DeviceEngagement has no version")
        val security = map[CBORObject.FromObject(1)]
        require(security != null && security.type == CBORType.Array && security.size() >= 2) {
            "DeviceEngagement has no security element"
        }
        val methods = map[CBORObject.FromObject(2)]
            ?.takeIf { it.type == CBORType.Array }
            ?.values
            ?.map { method ->
                require(method.type == CBORType.Array && method.size() >= 3) { "Malformed retrieval method" }
                ConnectionMethod(method[0].AsInt32(), method[1].AsInt32(), method[2].EncodeToBytes())
            }
            .orEmpty()
        return Engagement(version, security[1].GetByteString(), methods)
    }

    class Engagement(
        val version: String,
        val eSenderKeyBytes: ByteArray,
        val connectionMethods: List<ConnectionMethod>,
    )

    /** One device retrieval method: its type (1 NFC, 2 BLE, 3 Wi-Fi Aware), version and options. */
    class ConnectionMethod(
        val type: Int,
        val version: Int,
        val encodedOptions: ByteArray,
    )
}
