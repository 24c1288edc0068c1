// Stand-in for com.android.identity (not served): an mdoc credential, whose device key the secure
// area makes when the credential is created.
package com.android.identity.mdoc.credential

import com.android.identity.credential.Credential
import com.android.identity.document.Document
import com.android.identity.securearea.CreateKeySettings
import com.android.identity.securearea.SecureArea
import java.util.UUID

class MdocCredential(
    document: Document,
    val asReplacementForIdentifier: String?,
    val domain: String,
    val secureArea: SecureArea,
    createKeySettings: CreateKeySettings,
    val docType: String,
) : Credential(document) {
    val alias: String = "${domain}_${UUID.randomUUID()}"

    init {
        secureArea.createKey(alias, createKeySettings)
    }
}
