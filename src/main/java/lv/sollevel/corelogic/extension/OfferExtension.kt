/*
 * Derives display values from an OpenID4VCI credential offer: the issuer name, the app's document
 * identifier and the offered document's name, with names chosen by locale language. The names come
 * from display entries in the metadata, falling back to the issuer host, fixed Latvian names for
 * some mdoc types, or the raw docType or vct.
 */
package lv.sollevel.corelogic.extension

import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcFormat
import eu.europa.ec.eudi.wallet.issue.openid4vci.Offer
import lv.sollevel.businesslogic.extensions.compareLocaleLanguage
import lv.sollevel.corelogic.model.DocumentIdentifier
import lv.sollevel.corelogic.model.toDocumentIdentifier
import java.util.Locale

fun Offer.getIssuerName(locale: Locale): String {
    // Display entries without a locale are skipped; if none matches, for example an lv locale
    // against only en entries, the host of the issuer identifier URL is used.
    return this.issuerMetadata.display
        .firstOrNull { display -> display.locale?.let { compareLocaleLanguage(locale, Locale(it)) } ?: false }
        ?.name
        ?: this.issuerMetadata.credentialIssuerIdentifier.value.value.host
}

fun Offer.OfferedDocument.getDocumentIdentifier(): DocumentIdentifier? {
    return when (val format = this.documentFormat) {
        is MsoMdocFormat -> {
            if (
                format.docType == DocumentIdentifier.MdocEhic.formatType ||
                format.docType == "eu.europa.ec.eudi.ehic.1"
            ) {
                DocumentIdentifier.MdocEhic
            } else {
                format.docType.toDocumentIdentifier()
            }
        }

        is SdJwtVcFormat -> {
            if (format.vct == DocumentIdentifier.SdJwtEhic.formatType) {
                DocumentIdentifier.SdJwtEhic
            } else {
                format.vct.toDocumentIdentifier()
            }
        }
        // An offer without a format yields no identifier.
        null -> null
    }
}

fun Offer.OfferedDocument.getName(locale: Locale): String? {
    return this.configuration.display
        .firstOrNull { display -> compareLocaleLanguage(locale, display.locale) }
        ?.name
        ?: when (val format = this.documentFormat) {
            is MsoMdocFormat -> when (format.docType) {
                DocumentIdentifier.MdocEmployeeId.formatType -> "Darbinieka karte"
                DocumentIdentifier.MdocStudentCard.formatType -> "Skolnieka karte"
                DocumentIdentifier.MdocTradePermit.formatType -> "Tirdzniecības atļauja"
                DocumentIdentifier.MdocEdimAuthentication.formatType -> "EDIM autentifikācijas dokuments"
                else -> format.docType
            }

            is SdJwtVcFormat -> format.vct
            null -> null
        }
}
