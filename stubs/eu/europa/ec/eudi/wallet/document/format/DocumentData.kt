// Stand-in for the EU wallet document manager: the claims of an issued document, per format.
package eu.europa.ec.eudi.wallet.document.format

sealed interface DocumentData {
    val format: DocumentFormat
    val claims: List<DocumentClaim>
}

sealed interface DocumentClaim {
    val identifier: String
    val value: Any?
}

/** An mdoc element; issuerSignedItem is the encoded IssuerSignedItem as the issuer signed it. */
data class MsoMdocClaim(
    val nameSpace: String,
    override val identifier: String,
    override val value: Any?,
    val issuerSignedItem: ByteArray,
) : DocumentClaim

data class SdJwtVcClaim(
    override val identifier: String,
    override val value: Any?,
    val selectivelyDisclosable: Boolean,
    val children: List<SdJwtVcClaim> = emptyList(),
) : DocumentClaim

/** issuerAuth is the issuer's COSE_Sign1 over the mobile security object. */
class MsoMdocData(
    override val format: MsoMdocFormat,
    override val claims: List<MsoMdocClaim>,
    val issuerAuth: ByteArray,
) : DocumentData

/** sdJwtVc is the issued SD-JWT VC in its compact serialisation, with all disclosures. */
class SdJwtVcData(
    override val format: SdJwtVcFormat,
    override val claims: List<SdJwtVcClaim>,
    val sdJwtVc: String,
) : DocumentData
