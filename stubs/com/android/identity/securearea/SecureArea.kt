// Stand-in for com.android.identity (not served): a store of signing keys held under aliases.
package com.android.identity.securearea

import com.android.identity.crypto.Algorithm
import com.android.identity.crypto.EcSignature

interface SecureArea {
    val identifier: String

    fun createKey(alias: String, createKeySettings: CreateKeySettings)

    fun getKeyInfo(alias: String): KeyInfo

    fun sign(alias: String, algorithm: Algorithm, dataToSign: ByteArray, keyUnlockData: KeyUnlockData?): EcSignature

    /** What a use of the key needs by default; null when the key needs no unlocking. */
    fun defaultKeyUnlockData(alias: String): KeyUnlockData?
}
