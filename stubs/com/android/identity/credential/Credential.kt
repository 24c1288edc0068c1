// Stand-in for com.android.identity (not served): a credential of a document, pending until the
// issuer's data certifies it for a validity period.
package com.android.identity.credential

import com.android.identity.document.Document
import java.time.Instant

abstract class Credential(val document: Document) {
    var issuerProvidedData: ByteArray = ByteArray(0)
        private set
    var validFrom: Instant = Instant.EPOCH
        private set
    var validUntil: Instant = Instant.EPOCH
        private set
    var isCertified: Boolean = false
        private set

    init {
        document.credentials += this
    }

    fun certify(issuerProvidedAuthenticationData: ByteArray, validFrom: Instant, validUntil: Instant) {
        issuerProvidedData = issuerProvidedAuthenticationData
        this.validFrom = validFrom
        this.validUntil = validUntil
        isCertified = true
    }
}
