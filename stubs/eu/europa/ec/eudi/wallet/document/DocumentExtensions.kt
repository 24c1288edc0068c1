// Stand-in for the EU wallet document manager: key unlock data of a document's device key.
package eu.europa.ec.eudi.wallet.document

import com.android.identity.securearea.KeyUnlockData
import eu.europa.ec.eudi.wallet.EudiWallet

fun EudiWallet.getDefaultKeyUnlockData(documentId: DocumentId): KeyUnlockData? =
    (documentManager.getDocumentById(documentId) as? IssuedDocument)
        ?.let { it.secureArea.defaultKeyUnlockData(it.keyAlias) }
