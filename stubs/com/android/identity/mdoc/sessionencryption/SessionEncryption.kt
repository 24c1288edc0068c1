// Stand-in for com.android.identity (not served): ISO 18013-5 session encryption (9.1.1). Keys
// from ECDH of the ephemeral keys, HKDF-SHA-256 salted with the hash of the session transcript
// (SKReader / SKDevice), AES-256-GCM with the role's 8-byte identifier and a message counter as IV.
// The reader's first message is the SessionEstablishment carrying its ephemeral key.
package com.android.identity.mdoc.sessionencryption

import com.android.identity.crypto.EcPublicKey
import com.upokecenter.cbor.CBORObject
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.MessageDigest
import java.security.PublicKey
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

class SessionEncryption(
    private val role: Role,
    private val eSelfKey: KeyPair,
    remotePublicKey: PublicKey,
    encodedSessionTranscript: ByteArray,
) {
    enum class Role { MDOC, MDOC_READER }

    private val sharedSecret = KeyAgreement.getInstance("ECDH").run {
        init(eSelfKey.private)
        doPhase(remotePublicKey, true)
        generateSecret()
    }
    private val salt = MessageDigest.getInstance("SHA-256")
        .digest(CBORObject.FromObjectAndTag(encodedSessionTranscript, 24).EncodeToBytes())
    private val skReader = derive("SKReader")
    private val skDevice = derive("SKDevice")
    private var sendCounter = 1
    private var receiveCounter = 1
    private var sentEstablishment = false

    /** SessionData (or, for the reader's first message, SessionEstablishment) with the encrypted
     *  message and an optional status (20: session termination). */
    fun encryptMessage(messagePlaintext: ByteArray?, statusCode: Long?): ByteArray {
        val message = CBORObject.NewOrderedMap()
        if (role == Role.MDOC_READER && !sentEstablishment) {
            message["eReaderKey"] = CBORObject.FromObjectAndTag(coseKey(EcPublicKey(eSelfKey.public)).EncodeToBytes(), 24)
            sentEstablishment = true
        }
        if (messagePlaintext != null) {
            val key = if (role == Role.MDOC) skDevice else skReader
            message["data"] = CBORObject.FromObject(aes(Cipher.ENCRYPT_MODE, key, iv(role, sendCounter++), messagePlaintext))
        }
        statusCode?.let { message["status"] = CBORObject.FromObject(it) }
        return message.EncodeToBytes()
    }

    /** The decrypted data of a SessionData / SessionEstablishment message (null when it has none) and its status. */
    fun decryptMessage(messageData: ByteArray): Pair<ByteArray?, Long?> {
        val message = CBORObject.DecodeFromBytes(messageData)
        val remoteRole = if (role == Role.MDOC) Role.MDOC_READER else Role.MDOC
        val key = if (role == Role.MDOC) skReader else skDevice
        val data = message["data"]?.GetByteString()?.let { aes(Cipher.DECRYPT_MODE, key, iv(remoteRole, receiveCounter++), it) }
        return data to message["status"]?.AsInt64Value()
    }

    private fun derive(info: String): ByteArray = ByteArray(32).also {
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(sharedSecret, salt, info.toByteArray())) }.generateBytes(it, 0, 32)
    }

    private fun aes(mode: Int, key: ByteArray, iv: ByteArray, input: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            doFinal(input)
        }

    private fun iv(sender: Role, counter: Int): ByteArray =
        ByteBuffer.allocate(12).putLong(if (sender == Role.MDOC) 1L else 0L).putInt(counter).array()

    companion object {
        /** A P-256 public key as a COSE_Key (EC2). */
        fun coseKey(key: EcPublicKey): CBORObject =
            CBORObject.NewOrderedMap().Add(1, 2).Add(-1, 1).Add(-2, key.x).Add(-3, key.y)

        /** The public key of an encoded COSE_Key (EC2, P-256). */
        fun publicKey(encodedCoseKey: ByteArray): EcPublicKey {
            val cose = CBORObject.DecodeFromBytes(encodedCoseKey)
            return EcPublicKey.fromCoordinates(cose[CBORObject.FromObject(-2)].GetByteString(), cose[CBORObject.FromObject(-3)].GetByteString())
        }
    }
}
