// Stand-in for the EU wallet document manager: the issuer's metadata of a document, its claims by
// name and the display entry (locale, name) of a claim.
package eu.europa.ec.eudi.wallet.document.metadata

import java.util.Locale

data class DocumentMetaData(val claims: List<Claim>) {

    data class Claim(val name: Name) {
        data class Name(val name: String)

        data class Display(val locale: Locale?, val name: String?)
    }
}
