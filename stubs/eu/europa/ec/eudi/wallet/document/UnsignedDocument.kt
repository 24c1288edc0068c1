// Stand-in for the EU wallet document manager: a document being issued, whose device key exists
// before the issuer signs anything.
package eu.europa.ec.eudi.wallet.document

import com.android.identity.securearea.KeyInfo
import com.android.identity.securearea.SecureArea
import eu.europa.ec.eudi.wallet.document.format.DocumentFormat

class UnsignedDocument(
    override val id: DocumentId,
    override val name: String,
    val format: DocumentFormat,
    val keyInfo: KeyInfo,
    val keyAlias: String,
    val secureArea: SecureArea,
) : Document
