/*
 * Tests extension functions that turn issuer and wallet data into display values. They map doctype
 * or vct strings to DocumentIdentifier, derive an issuer name and a document name for a locale,
 * and prune empty groups from DomainClaim trees before sorting them level by level. The offer,
 * mdoc and sdJwt helpers build minimal openid4vci metadata that varies only in type and display
 * entries.
 */
package lv.sollevel.corelogic.extension

import eu.europa.ec.eudi.openid4vci.CredentialConfiguration
import eu.europa.ec.eudi.openid4vci.CredentialConfigurationIdentifier
import eu.europa.ec.eudi.openid4vci.CredentialIssuerEndpoint
import eu.europa.ec.eudi.openid4vci.CredentialIssuerId
import eu.europa.ec.eudi.openid4vci.CredentialIssuerMetadata
import eu.europa.ec.eudi.openid4vci.Display
import eu.europa.ec.eudi.openid4vci.MsoMdocCredential
import eu.europa.ec.eudi.openid4vci.SdJwtVcCredential
import eu.europa.ec.eudi.wallet.issue.openid4vci.Offer
import lv.sollevel.corelogic.model.DocumentIdentifier
import lv.sollevel.corelogic.model.DomainClaim
import lv.sollevel.corelogic.model.toDocumentIdentifier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CoreModelExtensionsTest {

    /**
     * Locale lv-LV, while the display entries below use bare language tags.
     */
    private val latvian = Locale("lv", "LV")

    /**
     * The issuer identifier has a host, a port and a path; the fallback name keeps only the host,
     * issuer.example.
     */
    private fun offer(vararg display: CredentialIssuerMetadata.Display) = Offer(
        CredentialIssuerMetadata(
            credentialIssuerIdentifier = CredentialIssuerId("https://issuer.example:8443/lv").getOrThrow(),
            credentialEndpoint = CredentialIssuerEndpoint("https://issuer.example:8443/lv/credential").getOrThrow(),
            credentialConfigurationsSupported = mapOf(CredentialConfigurationIdentifier("pid_mdoc") to mdoc("eu.europa.ec.eudi.pid.1")),
            display = display.toList(),
        )
    )

    private fun mdoc(docType: String, vararg display: Display): CredentialConfiguration =
        MsoMdocCredential(isoPolicy = null, docType = docType, display = display.toList())

    private fun sdJwt(vct: String, vararg display: Display): CredentialConfiguration =
        SdJwtVcCredential(type = vct, claims = null, display = display.toList())

    @Test
    fun typeStringsMapToTheWalletsIdentifiers() {
        assertEquals(DocumentIdentifier.MdocPid, "eu.europa.ec.eudi.pid.1".toDocumentIdentifier())
        assertEquals(DocumentIdentifier.SdJwtEhic, "urn:eu.europa.ec.eudi:ehic:1".toDocumentIdentifier())
        assertEquals(DocumentIdentifier.MdocMvrc, "org.iso.7367.1.mVRC".toDocumentIdentifier())
        // unknown and differently cased types keep their raw string
        val unknown = "org.iso.23220.photoid.1".toDocumentIdentifier()
        assertEquals(DocumentIdentifier.Other("org.iso.23220.photoid.1"), unknown)
        assertEquals("org.iso.23220.photoid.1", unknown.formatType)
        assertEquals(DocumentIdentifier.Other("ORG.ISO.18013.5.1.MDL"), "ORG.ISO.18013.5.1.MDL".toDocumentIdentifier())

        // An offered document maps through its configuration's doctype or vct, the same way as a
        // plain string.
        assertEquals(DocumentIdentifier.MdocEhic, Offer.OfferedDocument(mdoc("eu.europa.ec.eudi.ehic.1")).getDocumentIdentifier())
        assertEquals(DocumentIdentifier.MdocEhic, Offer.OfferedDocument(mdoc(DocumentIdentifier.MdocEhic.formatType)).getDocumentIdentifier())
        // An SD-JWT configuration maps through its type.
        assertEquals(DocumentIdentifier.SdJwtMDL, Offer.OfferedDocument(sdJwt("eu.europa.ec.eudi.mdl_jwt_vc_json")).getDocumentIdentifier())
        assertEquals(DocumentIdentifier.Other("lv.example.1"), Offer.OfferedDocument(mdoc("lv.example.1")).getDocumentIdentifier())
    }

    @Test
    fun issuerNameMatchesTheLanguageElseTheIssuerHost() {
        // One display entry without a locale, one tagged en and one tagged lv.
        val named = offer(
            CredentialIssuerMetadata.Display(name = "Untagged issuer", locale = null),
            CredentialIssuerMetadata.Display(name = "Issuer", locale = "en"),
            CredentialIssuerMetadata.Display(name = "Izdevējs", locale = "lv"),
        )

        // lv-LV picks the lv entry and en-US the en entry, so only the language part of the locale
        // is compared.
        assertEquals("Izdevējs", named.getIssuerName(latvian))
        assertEquals("Issuer", named.getIssuerName(Locale.US))
        // German matches no entry and the untagged entry is not used, so the name falls back to
        // issuer.example, dropping port 8443 and path /lv.
        assertEquals("issuer.example", named.getIssuerName(Locale.GERMAN))
        // Without any display entries, the host is used as well.
        assertEquals("issuer.example", offer().getIssuerName(latvian))
    }

    @Test
    fun offeredDocumentNameFallsBackToFixedNamesThenTheType() {
        val displays = arrayOf(Display("Employee card", Locale.ENGLISH), Display("Darba karte", Locale("lv")))

        // A display whose locale matches wins.
        assertEquals("Darba karte", Offer.OfferedDocument(mdoc("eu.europa.ec.eudi.employee.1", *displays)).getName(latvian))
        // With no displays, a fixed name for this doctype is used.
        assertEquals("Darbinieka karte", Offer.OfferedDocument(mdoc("eu.europa.ec.eudi.employee.1")).getName(latvian))
        // French matches neither display, so the fixed name is used rather than the first display.
        assertEquals("Darbinieka karte", Offer.OfferedDocument(mdoc("eu.europa.ec.eudi.employee.1", *displays)).getName(Locale.FRENCH))
        assertEquals("EDIM autentifikācijas dokuments", Offer.OfferedDocument(mdoc("lv.taltavex.authentication.1")).getName(latvian))
        // With no display and no fixed name for the type, the doctype or vct itself is shown.
        assertEquals("org.iso.18013.5.1.mDL", Offer.OfferedDocument(mdoc("org.iso.18013.5.1.mDL")).getName(latvian))
        assertEquals("urn:eu.europa.ec.eudi:pid:1", Offer.OfferedDocument(sdJwt("urn:eu.europa.ec.eudi:pid:1")).getName(latvian))
    }

    @Test
    fun claimTreesLoseEmptyGroupsAndSortPerLevel() {
        // Both helpers use the key for the first two constructor arguments, so equality depends on
        // the key alone.
        fun value(key: String) = DomainClaim.Primitive(key, key, "v-$key")
        fun group(key: String, vararg items: DomainClaim) = DomainClaim.Group(key, key, items.toList())

        // Worked example: empty holds only emptier, which is itself empty, so both go; address
        // loses none but keeps street and city; z and a stay.
        val tree = listOf(
            value("z"),
            group("empty", group("emptier")),
            group("address", value("street"), group("none"), value("city")),
            value("a"),
        )

        val cleaned = tree.removeEmptyGroups()
        assertEquals(listOf(value("z"), group("address", value("street"), value("city")), value("a")), cleaned)
        // A list made only of nested empty groups becomes empty.
        assertEquals(emptyList<DomainClaim>(), listOf(group("only", group("empty"))).removeEmptyGroups())

        // Sorting reorders the top level to a, address, z, and the inside of address to city,
        // street.
        assertEquals(
            listOf(value("a"), group("address", value("city"), value("street")), value("z")),
            cleaned.sortRecursivelyBy { it.key },
        )
        // null keys sort first, ties keep their order
        assertEquals(
            listOf(value("b"), value("x"), value("a")),
            listOf(value("b"), value("x"), value("a")).sortRecursivelyBy { claim -> claim.key.takeIf { it == "a" } },
        )
    }
}
