/*
 * Turns an issued wallet document and its DocumentIdentifier into the Latvian text a document view
 * shows. That text is a title, a display number, a short description and an extra info line, along
 * with labels for raw claim identifiers and Latvian wording for some trade-permit and fishing-card
 * codes. Each of the four per-document functions runs a when chain in which the admission-ticket
 * check, and in two of them a photo-ID format check, comes before any identifier match. Those
 * documents are therefore recognised by format type or name, whatever identifier they carry.
 * Age-verification pseudonym documents take their wording from extractAgeThreshold. The object
 * keeps no mutable state, so its functions can be called in any order.
 */
package lv.sollevel.commonfeature.util

import eu.europa.ec.eudi.wallet.document.IssuedDocument
import lv.sollevel.corelogic.model.DocumentIdentifier
import lv.sollevel.corelogic.model.getFormatType

/**
 * A stateless singleton: every function reads only its arguments and the two private constants
 * below.
 */
object DocumentFieldExtractor {

    /**
     * Compared against the format type and also listed among the accepted names, so a ticket is
     * recognised through either field.
     */
    private const val ADMISSION_TICKET_DOCTYPE = "lv.snp.edim.admission_ticket.1"
    /**
     * Ordered from the highest age to the lowest on purpose, because every lookup below uses
     * firstNotNullOfOrNull and takes the first match. A document proving both 21 and 18 therefore
     * reports 21. Each pair links the number used in the "N+" text form to its claim key.
     */
    private val ageThresholdKeys = listOf(
        21 to "age_over_21",
        20 to "age_over_20",
        18 to "age_over_18",
        16 to "age_over_16",
        15 to "age_over_15",
        14 to "age_over_14",
        13 to "age_over_13",
    )

    /**
     * True if the format type equals the ticket doctype, or if the document name is one of five
     * exact, case-sensitive strings. A name such as "admission ticket" in lower case does not
     * match.
     */
    private fun isAdmissionTicket(document: IssuedDocument): Boolean =
        document.getFormatType() == ADMISSION_TICKET_DOCTYPE ||
            document.name in setOf(
                ADMISSION_TICKET_DOCTYPE,
                "lv.snp.edim.admission_ticket_mdoc",
                "Admission Ticket",
                "Riga Zoo Ticket",
                "Rīgas zoodārza biļete"
            )

    /**
     * Matching is done on the lowercased input, so "DAY" and "day" both map to the one-day label.
     * Input that matches no alias comes back unchanged, with its original casing.
     */
    private fun localizeFishingCardType(value: String): String {
        return when (value.lowercase()) {
            "1_diena", "1 diena", "day" -> "1 dienas karte"
            "3_menesi", "3 menesi", "3 mēneši", "3_mēneši", "three_months" -> "3 mēnešu karte"
            "gads", "1 gads", "1_gads", "year" -> "Gada karte"
            "1_menesis", "1 menesis", "1 mēnesis", "1_mēnesis", "month" -> "1 mēneša karte"
            else -> value
        }
    }

    /**
     * Shared by localizeTradePermitValue and the trade-permit branch of extractAdditionalInfo. An
     * unknown type such as "market" passes through as is.
     */
    private fun localizeTradePermitType(value: String): String {
        return when (value.lowercase()) {
            "street" -> "Ielu tirdzniecība"
            "event" -> "Pasākumu tirdzniecība"
            "fair" -> "Gadatirgus"
            else -> value
        }
    }

    /**
     * Chooses a mapping by claim identifier, then compares the lowercased raw value against it.
     * For example, ("document_status", "Issued") gives the valid label, and ("holder_type", "npo")
     * returns "npo". Any identifier other than the three listed returns rawValue untouched.
     */
    fun localizeTradePermitValue(identifier: String, rawValue: String): String {
        return when (identifier) {
            "permit_type" -> localizeTradePermitType(rawValue)
            "document_status" -> when (rawValue.lowercase()) {
                "active", "issued", "valid", "approved" -> "Derīga"
                "expired" -> "Beidzies derīgums"
                "suspended" -> "Apturēta"
                "revoked" -> "Anulēta"
                else -> rawValue
            }
            "holder_type" -> when (rawValue.lowercase()) {
                "person", "natural_person" -> "Fiziska persona"
                "company", "organization", "legal_person" -> "Juridiska persona"
                else -> rawValue
            }
            else -> rawValue
        }
    }

    /**
     * Matches identifier exactly and with case sensitivity against a fixed table of Latvian
     * labels. Several identifiers share one label, for instance the two spellings of birth date.
     * Identifiers missing from the table produce null here, which triggers the fallback below.
     */
    fun resolveClaimName(identifier: String, fallback: String? = null): String {
        val label = when (identifier) {
            // PID / identity
            "family_name" -> "Uzvārds"
            "given_name" -> "Vārds"
            "document_id" -> "Dokumenta ID"
            "document_number" -> "Dokumenta numurs"
            "personal_administrative_number" -> "Personas kods"
            "birthdate", "birth_date" -> "Dzimšanas datums"
            "expiry_date", "date_of_expiry" -> "Derīguma termiņš"
            "issuance_date" -> "Izsniegšanas datums"
            "issue_date" -> "Izsniegšanas datums"
            "nationality", "nationalities" -> "Pilsonība"
            "issuing_jurisdiction" -> "Izsniegšanas jurisdikcija"
            "issuing_subdivision" -> "Izsniegšanas reģions"
            "portrait", "picture" -> "Portrets"
            "email_address", "email" -> "E-pasts"
            "mobile_phone_number", "phone_number" -> "Mobilā tālruņa numurs"
            "issuing_authority" -> "Izdevējiestāde"
            "issuing_authority_unicode" -> "Izdevējiestāde (legacy Unicode)"
            "issuing_authority_latin1" -> "Izdevējiestāde (Latin-1)"
            "issuing_country" -> "Izsniedzēja valsts"
            "issuer_id" -> "Izdevēja ID"
            "resident_address", "address" -> "Dzīvesvietas adrese"
            "full_address" -> "Pilnā adrese"
            "resident_country" -> "Dzīvesvietas valsts"
            "resident_state" -> "Dzīvesvietas reģions"
            "resident_city" -> "Dzīvesvietas pilsēta"
            "resident_postal_code" -> "Pasta indekss"
            "resident_street" -> "Iela"
            "resident_house_number" -> "Mājas numurs"
            "trust_anchor" -> "Uzticamības enkurs"
            "document_status" -> "Dokumenta statuss"
            "age_over_20" -> "Vecums vismaz 20 gadi"

            "place_of_birth" -> "Dzimšanas vieta"
            "family_name_birth", "birth_family_name" -> "Uzvārds dzimšanas brīdī"
            "given_name_birth", "birth_given_name" -> "Vārds dzimšanas brīdī"
            "sex" -> "Dzimums"
            "family_name_unicode" -> "Uzvārds (legacy Unicode)"
            "family_name_latin1" -> "Uzvārds (Latin-1)"
            "given_name_unicode" -> "Vārds (legacy Unicode)"
            "given_name_latin1" -> "Vārds (Latin-1)"
            "attestation_legal_category" -> "Apliecinājuma juridiskā kategorija"
            "dtc_version" -> "DTC versija (legacy)"
            "dtc_dg1" -> "DTC DG1/MRZ (legacy)"

            // School / employee ID / ticket
            "student_id" -> "Skolnieka ID"
            "school_registration_number" -> "Skolas reģistrācijas numurs"
            "school_name" -> "Skola"
            "education_level" -> "Izglītības līmenis"
            "employee_id" -> "Darbinieka ID"
            "employee_number" -> "Darbinieka numurs"
            "organization" -> "Juridiska persona"
            "employer_name" -> "Darba devējs"
            "position_title" -> "Amats"
            "employment_type" -> "Nodarbinātības veids"
            "employment_start_date" -> "Darba sākuma datums"
            "work_email" -> "Darba e-pasts"
            "work_phone" -> "Darba tālrunis"
            "ticket_id" -> "Biļetes ID"
            "product_id" -> "Produkta ID"
            "product_name" -> "Biļetes veids"
            "event_name" -> "Pasākums vai gadatirgus"
            "venue_name" -> "Norises vieta"
            "venue_id" -> "Norises vietas ID"
            "entry_type" -> "Ieejas veids"
            "source_register" -> "Avota reģistrs"
            "payment_reference" -> "Maksājuma atsauce"
            "order_reference" -> "Pirkuma atsauce"
            "payer_info" -> "Maksātājs"
            "holder_name" -> "Turētājs"
            "holder_type" -> "Turētāja tips"
            "permit_type" -> "Atļaujas veids"
            "goods_categories" -> "Preces un pakalpojumi"
            "business_id" -> "Reģistrācijas identifikators"
            "additional_info" -> "Papildu informācija"
            "vehicle_category_code" -> "Transportlīdzekļa kategorija"
            "vehicle_category_national" -> "Nacionālā kategorija"
            "vehicle_type" -> "Transportlīdzekļa tips"
            "class_group" -> "Klase/grupa"

            // Vehicle / driver fields
            "document_number_techn_insp_report" -> "Tehniskās apskates protokola numurs"
            "date_of_issuance" -> "Izsniegšanas datums"
            "date_of_registration" -> "Reģistrācijas datums"
            "vin", "chassis_number" -> "VIN / šasijas numurs"
            "chassis_number_type" -> "Šasijas numura tips"
            "basic_vehicle_info" -> "Transportlīdzekļa pamatdati"
            "vehicle_info_ext_eu" -> "ES transportlīdzekļa papildu dati"
            "axle_info" -> "Ass dati"
            "towed_trailer_mass_info" -> "Piekabes masas dati"
            "env_info_eu" -> "ES vides dati"
            "status_vehicle" -> "Reģistrācijas statuss"
            "status_ref" -> "Statusa adrese"
            "users" -> "Transportlīdzekļa turētāji"
            "owners" -> "Transportlīdzekļa īpašnieki"
            "rel_holder_to_owner" -> "Turētāja saistība ar īpašnieku"
            "conditions" -> "Atļaujas nosacījumi"
            "un_distinguishing_sign" -> "Valsts atšķirības zīme"
            "natural_person" -> "Fiziska persona"
            "organization_name_latin1" -> "Organizācijas nosaukums (Latin-1)"
            "organization_name" -> "Organizācijas nosaukums"
            "organization_unit" -> "Struktūrvienība"
            "register_number" -> "Reģistra numurs"
            "rated_speed" -> "Nominālais ātrums"
            "max_speed" -> "Maksimālais ātrums"
            "number_of_axles" -> "Asu skaits"
            "axle_number" -> "Ass numurs"
            "technically_permissible_maximum_combination_mass" -> "Maksimālā sastāva masa"
            "dimensions_info" -> "Izmēru dati"
            "bodywork" -> "Virsbūve"
            "seating_info" -> "Sēdvietu dati"
            "number_of_seating_positions_including_driver" -> "Sēdvietas, ieskaitot vadītāju"
            "number_of_standing_places" -> "Stāvvietu skaits"
            "class_of_hybrid_vehicle_code" -> "Hibrīdtransportlīdzekļa klase"
            "vehicle_max_mass" -> "Maksimālā pieļaujamā masa"
            "whole_vehicle_max_mass" -> "Transportlīdzekļa maksimālā pilnā masa"
            "power_mass_ratio" -> "Jaudas un masas attiecība"
            "colours" -> "Krāsa"
            "variant" -> "Variants"
            "version" -> "Versija"
            "type" -> "Tips"
            "approval_number" -> "Tipa apstiprinājuma numurs"
            "year_of_manufacturing" -> "Izgatavošanas gads"
            "engine_number" -> "Dzinēja numurs"
            "engine_info" -> "Dzinēja dati"
            "engine_capacity" -> "Dzinēja tilpums"
            "engine_capacity_cm3" -> "Dzinēja tilpums"
            "engine_power_kw" -> "Dzinēja jauda"
            "engine_power" -> "Dzinēja jauda"
            "fuel_type" -> "Enerģijas avots"
            "fuel_tank" -> "Degvielas tvertne"
            "energy_sources" -> "Enerģijas avots"
            "automation_level" -> "Automatizācijas līmenis"
            "emission_standard" -> "Emisiju standarts"
            "comb_fuel_consumption" -> "Kombinētais degvielas patēriņš"
            "co2" -> "CO₂ emisijas"
            "co2_emissions" -> "CO₂ emisijas"
            "co2_emission_class" -> "CO₂ emisiju klase"
            "co2_unit" -> "CO₂ mērvienība"
            "consumer_info_eu" -> "ES patēriņa dati"
            "environmental_category" -> "Vides kategorija"
            "registration_date" -> "Reģistrācijas datums"
            "registration_number" -> "Reģistrācijas numurs"
            "make" -> "Marka"
            "model" -> "Modelis"
            "commercial_name" -> "Komerciālais nosaukums"

            // Products / ticket metadata
            "issued_at" -> "Izsniegta"
            "valid_from" -> "Derīga no"
            "valid_until" -> "Derīga līdz"
            "approval_date_technical_inspection" -> "Tehniskās apskates datums"
            "expiry_date_technical_inspection" -> "Tehniskās apskates termiņš"
            "technical_inspection_valid_until" -> "Tehniskās apskates termiņš"
            "area_code" -> "Laukuma kods"
            "gis_id" -> "GIS objekta ID"
            "place_address" -> "Tirdzniecības vietas adrese"
            "place_name" -> "Tirdzniecības vieta"
            "date_of_first_registration" -> "Pirmās reģistrācijas datums"
            "first_registration_date" -> "Pirmās reģistrācijas datums"
            "techn_perm_max_laden_mass" -> "Maksimālā pieļaujamā masa"
            "techn_perm_max_laden_mass_axle" -> "Maksimālā ass slodze"
            "tech_perm_max_tow_mass" -> "Maksimālā piekabes masa"
            "type_trailer_code" -> "Piekabes tips"
            "braked_type_trail_code" -> "Bremzētas piekabes tips"
            "permit_number" -> "Atļaujas numurs"
            "maximum_mass_kg" -> "Maksimālā pieļaujamā masa"
            "mass_in_service_kg" -> "Masa darba kārtībā"
            "mass_in_running_order" -> "Masa darba kārtībā"
            "mass_in_running_order_variable_max" -> "Maksimālā masa darba kārtībā"
            "mass_in_running_order_variable_min" -> "Minimālā masa darba kārtībā"
            "mass_info" -> "Masas dati"
            "enrollment_start_date" -> "Mācību sākuma datums"
            "admissions" -> "Ieeju skaits"
            "chassis_number_info" -> "Šasijas informācija"
            "registration_status" -> "Reģistrācijas statuss"
            "registration_number_type" -> "Reģistrācijas numura tips"
            "axle_info_eu" -> "ES asu dati"

            else -> null
        }
        // Order of precedence: table label, then the caller's fallback, then the raw identifier.
        // "family_name" gives its table label, ("foo", "Foo") gives "Foo", and ("foo") gives
        // "foo". The result is never null or empty unless identifier is empty.
        return label ?: (fallback ?: identifier)
    }

    /**
     * Tries four sources in turn and stops at the first non-null result. It first looks up each
     * age key by exact name through extractValueFromDocumentOrEmpty, then scans raw claims by
     * identifier suffix, then reads the format type text, then the document name. Example:
     * age_over_21 is "false" and age_over_18 is "true", so 21 fails isTruthy, 20 is absent, and 18
     * is returned. If every source fails the result is null, and callers fall back to generic
     * wording.
     */
    fun extractAgeThreshold(document: IssuedDocument): Int? =
        ageThresholdKeys.firstNotNullOfOrNull { (ageThreshold, key) ->
            ageThreshold.takeIf { isTruthy(document.extractValueFromDocumentOrEmpty(key)) }
        } ?: ageThresholdKeys.firstNotNullOfOrNull { (ageThreshold, key) ->
            ageThreshold.takeIf {
                // This second pass is reached only when no key produced a truthy value in the
                // first pass. It applies the same isTruthy rule, so "1" counts here as well.
                document.data.claims.any { claim ->
                    // The outer loop runs over the thresholds, so the highest true one wins
                    // whatever the claim order. A claim with a null value becomes "" and never
                    // counts as true. endsWith also matches prefixed identifiers that end in the key.
                    claim.identifier.endsWith(key) && isTruthy(claim.value?.toString().orEmpty())
                }
            }
        } ?: extractAgeThresholdFromText(document.getFormatType())
        ?: extractAgeThresholdFromText(document.name)

    /**
     * Branch order sets precedence: the photo-ID format check, then the admission-ticket check,
     * then identifier matches, and finally a lookup on rawName. A document with an
     * admission-ticket name is titled as a ticket even if its identifier is MdocPid.
     */
    fun resolveDocumentName(
        documentIdentifier: DocumentIdentifier,
        document: IssuedDocument,
        rawName: String?,
    ): String =
        when {
            document.getFormatType() == "org.iso.23220.photoid.1" -> "Photo ID"
            // This branch returns one fixed title for every document isAdmissionTicket accepts,
            // including one whose name is the generic "Admission Ticket".
            isAdmissionTicket(document) -> "Rīgas zoodārza biļete"
            documentIdentifier == DocumentIdentifier.MdocPid ||
                documentIdentifier == DocumentIdentifier.SdJwtPid -> "Personas apliecība"
            // Gives "N+ Dokuments" once a threshold is found, e.g. "18+ Dokuments", and otherwise
            // the generic age-verification title.
            documentIdentifier == DocumentIdentifier.MdocPseudonym ->
                resolveAgeDocumentName(extractAgeThreshold(document))
            documentIdentifier == DocumentIdentifier.MdocEhic -> "EVAK (mdoc)"
            documentIdentifier == DocumentIdentifier.SdJwtEhic -> "EVAK (sd-jwt)"
            documentIdentifier == DocumentIdentifier.MdocSocialBenefit -> "Sociālā karte"
            documentIdentifier == DocumentIdentifier.MdocFishingCard -> "Makšķernieka karte"
            documentIdentifier == DocumentIdentifier.MdocTradePermit -> "Tirdzniecības atļauja"
            documentIdentifier == DocumentIdentifier.MdocEmployeeId -> "Darbinieka karte"
            documentIdentifier == DocumentIdentifier.MdocStudentCard -> "Skolnieka karte"
            documentIdentifier == DocumentIdentifier.MdocEdimAuthentication -> "EDIM autentifikācijas dokuments"
            documentIdentifier == DocumentIdentifier.MdocMvrc -> "Transportlīdzekļa reģistrācijas apliecība"
            else -> when (rawName) {
                "eu.europa.ec.eudi.employee_mdoc" -> "Darbinieka karte"
                "eu.europa.ec.eudi.employee.1" -> "Darbinieka karte"
                "Employee ID" -> "Darbinieka karte"
                "lv.smiltene.student_card_mdoc" -> "Skolnieka karte"
                "lv.smiltene.student_card.1" -> "Skolnieka karte"
                "Student card" -> "Skolnieka karte"
                "eu.europa.ec.eudi.iban" -> "IBAN"
                "lv.gov.fishing_card.1" -> "Makšķernieka karte"
                "lv.gov.municipal.trade_permit_mdoc" -> "Tirdzniecības atļauja"
                "lv.gov.municipal.trade_permit.1" -> "Tirdzniecības atļauja"
                "Trade permit" -> "Tirdzniecības atļauja"
                "Tirdzniecības apliecinājums" -> "Tirdzniecības atļauja"
                "lv.gov.social_benefit.1" -> "Sociālā karte"
                "urn:eu.europa.ec.eudi:ehic:1" -> "EVAK (sd-jwt)"
                "eu.europa.ec.eudi.ehic.1" -> "EVAK (mdoc)"
                else -> rawName.orEmpty()
            }
        }

    /**
     * Selects the claim that acts as a document's visible number, which depends on its type. Every
     * branch yields a String. Identifiers not listed get an empty string, so callers must cope
     * with "" as a valid result.
     */
    fun extractDisplayNumber(documentIdentifier: DocumentIdentifier, document: IssuedDocument): String =
        when {
            document.getFormatType() == "org.iso.23220.photoid.1" ->
                document.extractValueFromDocumentOrEmpty("document_number")
            isAdmissionTicket(document) -> document.extractValueFromDocumentOrEmpty("ticket_id")
            documentIdentifier == DocumentIdentifier.MdocPid ||
                documentIdentifier == DocumentIdentifier.SdJwtPid ->
                document.extractValueFromDocumentOrEmpty("personal_administrative_number")
            // Shows the age threshold as "N+" when one is found, e.g. "18+", and otherwise falls
            // back to the user_pseudonym claim.
            documentIdentifier == DocumentIdentifier.MdocPseudonym ->
                extractAgeThreshold(document)?.let { "$it+" }
                    ?: document.extractValueFromDocumentOrEmpty("user_pseudonym")
            documentIdentifier == DocumentIdentifier.MdocMDL ||
                documentIdentifier == DocumentIdentifier.SdJwtMDL ->
                document.extractValueFromDocumentOrEmpty("document_number")
            documentIdentifier == DocumentIdentifier.MdocRTUDiploma ->
                document.extractValueFromDocumentOrEmpty("nationalID")
            documentIdentifier == DocumentIdentifier.MdocESeal ||
                documentIdentifier == DocumentIdentifier.MdocESign ->
                document.extractValueFromDocumentOrEmpty("sid")
            documentIdentifier == DocumentIdentifier.MdocSocialBenefit ->
                document.extractValueFromDocumentOrEmpty("personal_administrative_number")
            documentIdentifier == DocumentIdentifier.MdocFishingCard ->
                document.extractValueFromDocumentOrEmpty("document_number")
            documentIdentifier == DocumentIdentifier.MdocTradePermit ->
                document.extractValueFromDocumentOrEmpty("permit_number")
            documentIdentifier == DocumentIdentifier.MdocEmployeeId ->
                document.extractValueFromDocumentOrEmpty("employee_id")
            documentIdentifier == DocumentIdentifier.MdocStudentCard ->
                document.extractValueFromDocumentOrEmpty("student_id")
            documentIdentifier == DocumentIdentifier.MdocEdimAuthentication ->
                document.extractValueFromDocumentOrEmpty("document_id")
            documentIdentifier == DocumentIdentifier.MdocEhic ||
                documentIdentifier == DocumentIdentifier.SdJwtEhic ->
                document.extractValueFromDocumentOrEmpty("document_id")
            documentIdentifier == DocumentIdentifier.SdJwtA2Pay ->
                document.extractValueFromDocumentOrEmpty("sub")
            documentIdentifier == DocumentIdentifier.MdocMvrc ->
                document.extractValueFromDocumentOrEmpty("registration_number")
            else -> ""
        }

    /**
     * Picks the secondary text line: a product, country, issuer, holder or employer, depending on
     * type. There is no photo-ID branch here, so a photo-ID document takes the branch for its
     * identifier or ends up with "".
     */
    fun extractDescription(documentIdentifier: DocumentIdentifier, document: IssuedDocument): String =
        when {
            isAdmissionTicket(document) -> document.extractValueFromDocumentOrEmpty("product_name")
            documentIdentifier == DocumentIdentifier.MdocPid ||
                documentIdentifier == DocumentIdentifier.SdJwtPid ->
                document.extractValueFromDocumentOrEmpty("issuing_country")
            // Gives "Vecuma slieksnis N+" when a threshold is found, and otherwise generic
            // age-verification wording.
            documentIdentifier == DocumentIdentifier.MdocPseudonym ->
                resolveAgeDocumentDescription(extractAgeThreshold(document))
            documentIdentifier == DocumentIdentifier.MdocRTUDiploma ->
                document.extractValueFromDocumentOrEmpty("thematicArea")
            documentIdentifier == DocumentIdentifier.MdocMDL ||
                documentIdentifier == DocumentIdentifier.SdJwtMDL ->
                document.extractValueFromDocumentOrEmpty("issuing_country")
            documentIdentifier == DocumentIdentifier.MdocESeal ||
                documentIdentifier == DocumentIdentifier.MdocESign ->
                document.extractValueFromDocumentOrEmpty("cn")
            documentIdentifier == DocumentIdentifier.MdocSocialBenefit ->
                document.extractValueFromDocumentOrEmpty("issuing_country")
            documentIdentifier == DocumentIdentifier.MdocFishingCard ->
                document.extractFullNameFromDocumentOrEmpty()
            documentIdentifier == DocumentIdentifier.MdocTradePermit ->
                document.extractValueFromDocumentOrEmpty("holder_name")
            documentIdentifier == DocumentIdentifier.MdocEmployeeId ->
                document.extractValueFromDocumentOrEmpty("employer_name")
            documentIdentifier == DocumentIdentifier.MdocStudentCard ->
                document.extractValueFromDocumentOrEmpty("school_name")
            documentIdentifier == DocumentIdentifier.MdocEdimAuthentication ->
                document.extractValueFromDocumentOrEmpty("issuing_authority")
            documentIdentifier == DocumentIdentifier.MdocMvrc ->
                document.extractValueFromDocumentOrEmpty("make")
            documentIdentifier == DocumentIdentifier.MdocEhic ||
                documentIdentifier == DocumentIdentifier.SdJwtEhic ->
                document.extractValueFromDocumentOrEmpty("competent_institution")
            else -> ""
        }

    /**
     * Builds the third text line. In several branches, listed claims are tried in priority order
     * and the first non-blank one is kept, while two present values are joined with " • ". The
     * result is always a String, often empty, and never null.
     */
    fun extractAdditionalInfo(documentIdentifier: DocumentIdentifier, document: IssuedDocument): String =
        when {
            isAdmissionTicket(document) -> {
                val venueName = document.extractValueFromDocumentOrEmpty("venue_name")
                val entryType = document.extractValueFromDocumentOrEmpty("entry_type")
                val admissions = document.extractValueFromDocumentOrEmpty("admissions")
                // A "multi" entry type, compared without regard to case, takes priority over the
                // admissions count. With entry_type "single" and admissions "3", the result is "3
                // ieejas". With both blank, there is no entries text.
                val entries = when {
                    entryType.equals("multi", ignoreCase = true) -> "Neierobežotas ieejas"
                    admissions.isNotBlank() -> "$admissions ieejas"
                    else -> ""
                }
                // Blank parts are dropped before joining. Venue "Zoo" plus "3 ieejas" gives "Zoo •
                // 3 ieejas", venue alone gives just the venue, and nothing at all gives "".
                listOf(venueName, entries).filter { it.isNotBlank() }.joinToString(" • ")
            }
            documentIdentifier == DocumentIdentifier.MdocPid ||
                documentIdentifier == DocumentIdentifier.SdJwtPid -> ""
            // extractAgeThreshold runs a third time here, because the functions share no result.
            // With 18 found the text is "Slieksnis: 18+".
            documentIdentifier == DocumentIdentifier.MdocPseudonym ->
                extractAgeThreshold(document)?.let { "Slieksnis: $it+" } ?: "Vecuma apliecinājums"
            documentIdentifier == DocumentIdentifier.MdocRTUDiploma ->
                document.extractValueFromDocumentOrEmpty("title")
            // Passes the raw value of the first claim named exactly driving_privileges, or null if
            // there is none. extractDrivingPrivileges decides how that value is turned into text.
            documentIdentifier == DocumentIdentifier.MdocMDL ||
                documentIdentifier == DocumentIdentifier.SdJwtMDL ->
                extractDrivingPrivileges(
                    document.data.claims.firstOrNull { it.identifier == "driving_privileges" }?.value
                )
            documentIdentifier == DocumentIdentifier.MdocESeal -> "eSeal"
            documentIdentifier == DocumentIdentifier.MdocESign -> "eSign"
            documentIdentifier == DocumentIdentifier.MdocSocialBenefit ->
                when {
                    // This comparison accepts only "true", ignoring case. Unlike isTruthy it does
                    // not accept "1". The repressed-person flag is checked before disability, so a
                    // person with both flags sees only the repressed-person text.
                    document.extractValueFromDocumentOrEmpty("is_repressed_person").equals(
                        "true",
                        true
                    ) ->
                        "Represētā persona"

                    // With disability_group "2" the text reads "Invaliditātes statuss • 2". With a
                    // blank group the suffix is left out.
                    document.extractValueFromDocumentOrEmpty("has_disability_status").equals(
                        "true",
                        true
                    ) ->
                        buildString {
                            append("Invaliditātes statuss")
                            val disabilityGroup = document.extractValueFromDocumentOrEmpty(
                                "disability_group"
                            )
                            if (disabilityGroup.isNotBlank()) {
                                append(" • ")
                                append(disabilityGroup)
                            }
                        }

                    else -> document.extractValueFromDocumentOrEmpty("document_status")
                }

            // Tries the localized card_type first, then territory_scope, then document_status. A
            // fixed default is used when all three are blank, so this branch never returns an
            // empty string.
            documentIdentifier == DocumentIdentifier.MdocFishingCard -> {
                val cardType = document.extractValueFromDocumentOrEmpty("card_type")
                if (cardType.isNotBlank()) {
                    localizeFishingCardType(cardType)
                } else {
                    val territoryScope =
                        document.extractValueFromDocumentOrEmpty("territory_scope")
                    if (territoryScope.isNotBlank()) {
                        territoryScope
                    } else {
                        document.extractValueFromDocumentOrEmpty("document_status")
                            .ifBlank { "Derīga makšķerēšanai" }
                    }
                }
            }

            documentIdentifier == DocumentIdentifier.MdocTradePermit -> {
                val eventName = document.extractValueFromDocumentOrEmpty("event_name")
                val placeName = document.extractValueFromDocumentOrEmpty("place_name")
                // Localized before the when, even though it is used only when both event and place
                // are blank.
                val permitType = localizeTradePermitType(
                    document.extractValueFromDocumentOrEmpty("permit_type")
                )
                // Event and place are joined when both are present. Otherwise the one that is
                // present is used, and with neither the localized permit type is returned, which
                // may be "" if the claim is missing.
                when {
                    eventName.isNotBlank() && placeName.isNotBlank() -> "$eventName • $placeName"
                    eventName.isNotBlank() -> eventName
                    placeName.isNotBlank() -> placeName
                    else -> permitType
                }
            }

            // The prefix is added only when ending_date is non-blank, so a missing date yields ""
            // and not a bare "Derīga līdz".
            documentIdentifier == DocumentIdentifier.MdocEhic ||
                documentIdentifier == DocumentIdentifier.SdJwtEhic -> {
                val endDate = document.extractValueFromDocumentOrEmpty("ending_date")
                if (endDate.isNotBlank()) {
                    "Derīga līdz $endDate"
                } else {
                    ""
                }
            }

            // Position and unit are joined when both are present. Otherwise whichever exists is
            // used, and document_status is the last fallback.
            documentIdentifier == DocumentIdentifier.MdocEmployeeId -> {
                val positionTitle = document.extractValueFromDocumentOrEmpty("position_title")
                val organizationUnit = document.extractValueFromDocumentOrEmpty("organization_unit")
                when {
                    positionTitle.isNotBlank() && organizationUnit.isNotBlank() -> {
                        "$positionTitle • $organizationUnit"
                    }

                    positionTitle.isNotBlank() -> positionTitle
                    organizationUnit.isNotBlank() -> organizationUnit
                    else -> document.extractValueFromDocumentOrEmpty("document_status")
                }
            }

            // Follows the same pattern as the employee branch, with class group and education
            // level and document_status as the fallback.
            documentIdentifier == DocumentIdentifier.MdocStudentCard -> {
                val classGroup = document.extractValueFromDocumentOrEmpty("class_group")
                val educationLevel = document.extractValueFromDocumentOrEmpty("education_level")
                when {
                    classGroup.isNotBlank() && educationLevel.isNotBlank() -> {
                        "$classGroup • $educationLevel"
                    }

                    classGroup.isNotBlank() -> classGroup
                    educationLevel.isNotBlank() -> educationLevel
                    else -> document.extractValueFromDocumentOrEmpty("document_status")
                }
            }

            documentIdentifier == DocumentIdentifier.MdocEdimAuthentication -> ""
            // The VIN is preferred, and chassis_number is read only when the VIN claim is blank.
            documentIdentifier == DocumentIdentifier.MdocMvrc ->
                document.extractValueFromDocumentOrEmpty("vin")
                    .ifBlank { document.extractValueFromDocumentOrEmpty("chassis_number") }

            else -> ""
        }

    /**
     * Null or blank text returns null straight away. Otherwise the function looks for an "N+"
     * marker, or the key text matched without regard to case. Because thresholds are checked from
     * the highest down, "Over 21+ and 18+" gives 21. A name containing "AGE_OVER_16" gives 16.
     */
    private fun extractAgeThresholdFromText(value: String?): Int? {
        if (value.isNullOrBlank()) return null
        // The "N+" check is a plain substring test, so it is case-sensitive and ignores what comes
        // before the digits.
        return ageThresholdKeys.firstNotNullOfOrNull { (age, key) ->
            if (value.contains("$age+") || value.contains(key, ignoreCase = true)) age else null
        }
    }

    /**
     * "$it+ Dokuments" turns threshold 18 into "18+ Dokuments". Null gives the generic
     * age-verification title.
     */
    private fun resolveAgeDocumentName(ageThreshold: Int?): String =
        ageThreshold?.let { "$it+ Dokuments" } ?: "Vecuma verifikācijas dokuments"

    private fun resolveAgeDocumentDescription(ageThreshold: Int?): String =
        ageThreshold?.let { "Vecuma slieksnis $it+" } ?: "Vecuma verifikācija"

    /**
     * Only "true" in any case, or exactly "1", counts as true. "yes", "0", "" and " true" with
     * surrounding spaces all count as false.
     */
    private fun isTruthy(value: String): Boolean = value.equals("true", ignoreCase = true) || value == "1"
}
