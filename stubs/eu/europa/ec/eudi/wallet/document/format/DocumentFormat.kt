// Stand-in for the EU wallet document manager (its Android library needs an identity library that
// is not served): the two credential formats a document can have.
package eu.europa.ec.eudi.wallet.document.format

sealed interface DocumentFormat

data class MsoMdocFormat(val docType: String) : DocumentFormat

data class SdJwtVcFormat(val vct: String) : DocumentFormat
