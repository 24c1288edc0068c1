/*
 * Derives a stable registry document id: SHA-256 over the wallet id's UTF-8 bytes, as unpadded
 * URL-safe Base64 (43 characters) after "mdoc-".
 */
package lv.sollevel.corelogic.dcapi

import java.security.MessageDigest
import java.util.Base64

internal object RegistryDocumentId {
    fun fromWalletId(id: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(id.toByteArray(Charsets.UTF_8))
        return "mdoc-" + encoder.encodeToString(digest)
    }
}
