package lv.sollevel.corelogic.model

import eu.europa.ec.eudi.wallet.document.IssuedDocument
import eu.europa.ec.eudi.wallet.document.format.MsoMdocFormat
import eu.europa.ec.eudi.wallet.document.format.SdJwtVcFormat

/**
 * The credential types the wallet knows. formatType is the docType of an Mdoc* type and the vct of
 * an SdJwt* type; any other type string is an [Other].
 */
sealed class DocumentIdentifier(val formatType: String) {
    data object MdocPid : DocumentIdentifier("eu.europa.ec.eudi.pid.1")
    data object SdJwtPid : DocumentIdentifier("urn:eu.europa.ec.eudi:pid:1")
    data object MdocPseudonym : DocumentIdentifier("eu.europa.ec.eudi.pseudonym.age_over_18.1")
    data object MdocEhic : DocumentIdentifier("eu.europa.ec.eudi.ehic_mdoc")
    data object SdJwtEhic : DocumentIdentifier("urn:eu.europa.ec.eudi:ehic:1")
    data object MdocSocialBenefit : DocumentIdentifier("lv.gov.social_benefit.1")
    data object MdocFishingCard : DocumentIdentifier("lv.gov.fishing_card.1")
    data object MdocTradePermit : DocumentIdentifier("lv.gov.municipal.trade_permit.1")
    data object MdocEmployeeId : DocumentIdentifier("eu.europa.ec.eudi.employee.1")
    data object MdocStudentCard : DocumentIdentifier("lv.smiltene.student_card.1")
    data object MdocEdimAuthentication : DocumentIdentifier("lv.taltavex.authentication.1")
    data object MdocMvrc : DocumentIdentifier("org.iso.7367.1.mVRC")
    data object MdocMDL : DocumentIdentifier("org.iso.18013.5.1.mDL")
    data object SdJwtMDL : DocumentIdentifier("eu.europa.ec.eudi.mdl_jwt_vc_json")
    data object MdocRTUDiploma : DocumentIdentifier("eu.europa.ec.eudi.rtu_diploma_mdoc")
    data object MdocESeal : DocumentIdentifier("eu.europa.ec.eudi.eseal")
    data object MdocESign : DocumentIdentifier("eu.europa.ec.eudi.esign")
    /** The bank's SCA payment-account attestation. */
    data object SdJwtA2Pay : DocumentIdentifier("https://issuer.proxy.snp.lv/static/metadata/sca-payment-account-v1.json")

    /** A type the wallet has no entry for; formatType is the type string as given. */
    data class Other(private val type: String) : DocumentIdentifier(type)
}

private val knownIdentifiers: List<DocumentIdentifier> = listOf(
    DocumentIdentifier.MdocPid,
    DocumentIdentifier.SdJwtPid,
    DocumentIdentifier.MdocPseudonym,
    DocumentIdentifier.MdocEhic,
    DocumentIdentifier.SdJwtEhic,
    DocumentIdentifier.MdocSocialBenefit,
    DocumentIdentifier.MdocFishingCard,
    DocumentIdentifier.MdocTradePermit,
    DocumentIdentifier.MdocEmployeeId,
    DocumentIdentifier.MdocStudentCard,
    DocumentIdentifier.MdocEdimAuthentication,
    DocumentIdentifier.MdocMvrc,
    DocumentIdentifier.MdocMDL,
    DocumentIdentifier.SdJwtMDL,
    DocumentIdentifier.MdocRTUDiploma,
    DocumentIdentifier.MdocESeal,
    DocumentIdentifier.MdocESign,
    DocumentIdentifier.SdJwtA2Pay,
)

/**
 * Exact, case-sensitive match on formatType; an unknown docType or vct gives [DocumentIdentifier.Other].
 */
fun String.toDocumentIdentifier(): DocumentIdentifier =
    knownIdentifiers.firstOrNull { it.formatType == this } ?: DocumentIdentifier.Other(this)

/** The docType of an mdoc, the vct of an SD-JWT VC. */
fun IssuedDocument.getFormatType(): String =
    when (val format = this.format) {
        is MsoMdocFormat -> format.docType
        is SdJwtVcFormat -> format.vct
    }

fun IssuedDocument.toDocumentIdentifier(): DocumentIdentifier = getFormatType().toDocumentIdentifier()
