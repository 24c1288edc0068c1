// Stand-in for com.android.identity (not served): an elliptic-curve public key, compared by value.
package com.android.identity.crypto

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/**
 * This stub handles P-256 only, since fromCoordinates builds a secp256r1 key and x and y pad to 32
 * bytes, while the library's EcPublicKey also covers other curves.
 */
class EcPublicKey(val javaPublicKey: PublicKey) {
    private val encoded: ByteArray = javaPublicKey.encoded

    /** The affine coordinates, each as 32 big-endian bytes (P-256). */
    val x: ByteArray get() = fixed((javaPublicKey as ECPublicKey).w.affineX.toByteArray())
    val y: ByteArray get() = fixed((javaPublicKey as ECPublicKey).w.affineY.toByteArray())

    override fun equals(other: Any?): Boolean = other is EcPublicKey && encoded.contentEquals(other.encoded)

    override fun hashCode(): Int = encoded.contentHashCode()

    override fun toString(): String = "EcPublicKey(P-256)"

    private fun fixed(value: ByteArray): ByteArray {
        val trimmed = value.dropWhile { it == 0.toByte() }.toByteArray()
        return ByteArray(32 - trimmed.size) + trimmed
    }

    companion object {
        /** A P-256 key from its affine coordinates. */
        fun fromCoordinates(x: ByteArray, y: ByteArray): EcPublicKey {
            val parameters = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            val spec = ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)), parameters.getParameterSpec(ECParameterSpec::class.java))
            return EcPublicKey(KeyFactory.getInstance("EC").generatePublic(spec))
        }
    }
}
