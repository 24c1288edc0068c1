// Stand-in for com.android.identity (not served): a secure area whose P-256 keys live as files in
// a directory of the app, so they outlast a restart. Its keys need no unlocking.
package com.android.identity.securearea.software

import com.android.identity.crypto.Algorithm
import com.android.identity.crypto.EcPublicKey
import com.android.identity.crypto.EcSignature
import com.android.identity.securearea.CreateKeySettings
import com.android.identity.securearea.KeyInfo
import com.android.identity.securearea.KeyUnlockData
import com.android.identity.securearea.SecureArea
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

class SoftwareSecureArea(private val directory: File) : SecureArea {
    override val identifier: String = "SoftwareSecureArea"

    /**
     * The settings are ignored and every key is P-256, whereas the library's SoftwareSecureArea
     * applies its own settings such as curve and passphrase.
     */
    override fun createKey(alias: String, createKeySettings: CreateKeySettings) {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        directory.mkdirs()
        file(alias, "private").writeBytes(pair.private.encoded)
        file(alias, "public").writeBytes(pair.public.encoded)
    }

    override fun getKeyInfo(alias: String): KeyInfo = KeyInfo(
        EcPublicKey(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(existing(alias, "public").readBytes()))),
    )

    /**
     * keyUnlockData is ignored, while the library refuses to sign with a passphrase-protected key
     * without the right unlock data.
     */
    override fun sign(alias: String, algorithm: Algorithm, dataToSign: ByteArray, keyUnlockData: KeyUnlockData?): EcSignature {
        val signature = Signature.getInstance(algorithm.jcaName).apply {
            initSign(privateKey(alias))
            update(dataToSign)
        }
        return EcSignature.fromDer(signature.sign())
    }

    override fun defaultKeyUnlockData(alias: String): KeyUnlockData? = null

    private fun privateKey(alias: String): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(existing(alias, "private").readBytes()))

    private fun existing(alias: String, part: String): File =
        file(alias, part).takeIf(File::isFile) ?: throw IllegalArgumentException("No key with alias $alias")

    private fun file(alias: String, part: String) = File(directory, "$alias.$part")
}
