/*
 * Turns wallet credential type identifiers and claim identifiers into Latvian display labels,
 * renders claim values as display text, and builds a short subtitle for a document entry.
 * document() names a credential and field() names each claim. displayValue() renders a value
 * through localizedValue() and isDateField(), while registryValue() keeps only plain scalar
 * values. portraitValue() and entrySubtitle() read a whole claim map, and entrySubtitle() relies
 * on rawSubtitle(), statusSubtitle() and maskedAccount() to build its text. The object holds only
 * three fixed sets and no mutable state, so its methods can be called in any order.
 */
package lv.sollevel.corelogic.dcapi

object DigitalDisplayNames {
    /**
     * Claim identifiers whose values are images; here the set is used only as part of
     * binaryFields.
     */
    private val imageFields = setOf(
        "portrait",
        "picture",
        "enrolment_portrait_image",
        "signature_usual_mark",
        "dg2",
        "dg5",
        "dg7",
        "logo"
    )

    /**
     * Union of the image identifiers and other binary or token claims; registryValue() returns
     * null for every identifier in this set.
     */
    private val binaryFields = imageFields + setOf(
        "biometric_template_xx",
        "sod",
        "cwt",
        "jwt"
    )

    /**
     * setOf keeps insertion order, so portraitValue() checks portrait first, then picture, then
     * enrolment_portrait_image.
     */
    private val portraitFields = setOf(
        "portrait",
        "picture",
        "enrolment_portrait_image"
    )

    /**
     * Branches are tried top to bottom and the first match wins, using case-sensitive exact,
     * prefix or suffix tests on the type. For example, type "x" with fallback "Mans dokuments"
     * gives "Mans dokuments", but with fallback "  " it gives "Digitālais dokuments".
     */
    fun document(type: String, fallback: String): String = when {
        // The PID is recognised under three exact spellings, plus any type that starts with the
        // JWT VC prefix.
        type == "eu.europa.ec.eudi.pid.1" ||
            type == "urn:eu.europa.ec.eudi:pid:1" ||
            type == "urn:eudi:pid:1" ||
            type.startsWith("eu.europa.ec.eudi.pid_jwt_vc") -> "Personas apliecība"
        type == "org.iso.23220.photoid.1" -> "Foto identitātes dokuments"
        type == "org.iso.18013.5.1.mDL" || type == "eu.europa.ec.eudi.mdl_jwt_vc_json" -> "Mobilā vadītāja apliecība"
        type == "org.iso.7367.1.mVRC" -> "Transportlīdzekļa reģistrācijas apliecība"
        // The prefix test matches every pseudonym age type, whatever threshold follows
        // "age_over_".
        type == "eu.europa.ec.av.1" || type.startsWith("eu.europa.ec.eudi.pseudonym.age_over_") -> "Vecuma apliecinājums"
        // Any type ending in this file name matches, whatever comes before it; field() and
        // entrySubtitle() use the same suffix test.
        type == "eu.europa.ec.eudi.iban" || type.endsWith("/sca-payment-account-v1.json") -> "Bankas SCA apliecinājums"
        type == "eu.europa.ec.eudi.rtu_diploma_mdoc" -> "Diploms"
        type == "eu.europa.ec.eudi.eseal" -> "Elektroniskais zīmogs"
        type == "eu.europa.ec.eudi.esign" -> "Elektroniskais paraksts"
        type == "lv.gov.social_benefit.1" -> "Sociālā karte"
        type == "lv.gov.fishing_card.1" -> "Makšķernieka karte"
        type == "eu.europa.ec.eudi.employee.1" -> "Darbinieka karte"
        type == "lv.smiltene.student_card.1" -> "Skolēna karte"
        type == "lv.taltavex.authentication.1" -> "EDIM autentifikācijas dokuments"
        type == "urn:eu.europa.ec.eudi:ehic:1" || type == "eu.europa.ec.eudi.ehic.1" -> "Eiropas veselības apdrošināšanas karte"
        // A fallback that is empty or only whitespace counts as absent, so the generic name is
        // used.
        fallback.isNotBlank() -> fallback
        else -> "Digitālais dokuments"
    }

    /**
     * Branches are tried in order, so the three payment-account branches must stay ahead of the
     * general ones. For example, "iban" with documentType "eu.europa.ec.eudi.iban" gives "IBAN",
     * but with the default empty documentType it reaches the general branch and gives "Bankas
     * konta numurs (IBAN)". "sub" and "psp" have no general branch, so outside payment documents
     * they get the else label.
     */
    fun field(identifier: String, documentType: String = ""): String = when {
        (documentType == "eu.europa.ec.eudi.iban" || documentType.endsWith("/sca-payment-account-v1.json")) && identifier == "sub" ->
            "PSP konta pseidonīms"
        (documentType == "eu.europa.ec.eudi.iban" || documentType.endsWith("/sca-payment-account-v1.json")) && identifier == "iban" ->
            "IBAN"
        (documentType == "eu.europa.ec.eudi.iban" || documentType.endsWith("/sca-payment-account-v1.json")) && identifier == "psp" ->
            "Banka"
        // These three identifiers match portraitFields; both lists must be changed together.
        identifier == "portrait" || identifier == "picture" || identifier == "enrolment_portrait_image" -> "Portrets"
        identifier == "address" || identifier == "resident_address" || identifier == "formatted" -> "Dzīvesvietas adrese"
        identifier == "full_address" || identifier == "owner_address" || identifier == "holder_address" -> "Pilnā adrese"
        identifier == "age_over_13" -> "Vecums vismaz 13 gadi"
        identifier == "age_over_14" -> "Vecums vismaz 14 gadi"
        identifier == "age_over_15" -> "Vecums vismaz 15 gadi"
        identifier == "age_over_16" -> "Vecums vismaz 16 gadi"
        identifier == "age_over_18" -> "Vecums vismaz 18 gadi"
        identifier == "age_over_20" -> "Vecums vismaz 20 gadi"
        // Latvian uses the singular "gads" after 21; the other thresholds take "gadi".
        identifier == "age_over_21" -> "Vecums vismaz 21 gads"
        identifier == "age_over_25" -> "Vecums vismaz 25 gadi"
        identifier == "age_over_60" -> "Vecums vismaz 60 gadi"
        identifier == "age_over_62" -> "Vecums vismaz 62 gadi"
        identifier == "age_over_65" -> "Vecums vismaz 65 gadi"
        identifier == "age_over_68" -> "Vecums vismaz 68 gadi"
        // This matches only the literal text "age_over_NN". A threshold not listed above, such as
        // age_over_19, gets the else label.
        identifier == "age_over_NN" -> "Vecuma sliekšņa apliecinājums"
        identifier == "birthdate" || identifier == "birth_date" -> "Dzimšanas datums"
        identifier == "registration_number" -> "Reģistrācijas numurs"
        identifier == "document_number" || identifier == "registration_certificate_number" -> "Dokumenta numurs"
        identifier == "employer_name" -> "Darba devējs"
        identifier == "organization_name" || identifier == "organization_name_latin1" -> "Organizācijas nosaukums"
        // JWT registered claims such as "exp", "iat" and "nbf" share this lookup with mdoc and VC
        // field names, because the match uses the identifier alone.
        identifier == "entitlement_valid_until" || identifier == "expiry_date" || identifier == "date_of_expiry" || identifier == "valid_until" ||
            identifier == "ending_date" || identifier == "expiresOn" || identifier == "expiration_date" || identifier == "exp" -> "Derīgs līdz"
        identifier == "family_name" || identifier == "family_name_unicode" || identifier == "holder_family_name" ||
            identifier == "owner_family_name" || identifier == "familyName" || identifier == "last_name" -> "Uzvārds"
        identifier == "given_name" || identifier == "given_name_unicode" || identifier == "holder_given_name" ||
            identifier == "owner_given_name" || identifier == "givenName" || identifier == "first_name" -> "Vārds"
        identifier == "resident_city" || identifier == "locality" -> "Pilsēta"
        identifier == "resident_country" || identifier == "country" -> "Valsts"
        identifier == "resident_house_number" || identifier == "house_number" -> "Mājas numurs"
        identifier == "resident_postal_code" || identifier == "postal_code" -> "Pasta indekss"
        identifier == "resident_street" || identifier == "street_address" -> "Iela"
        identifier == "sex" || identifier == "gender" -> "Dzimums"
        identifier == "personal_administrative_number" || identifier == "nationalID" -> "Personas kods"
        identifier == "administrative_number" -> "Administratīvais numurs"
        identifier == "social_security_pin" -> "Sociālās apdrošināšanas identifikators"
        identifier == "person_id" || identifier == "person_identifier" || identifier == "holder_id" || identifier == "owner_id" -> "Personas identifikators"
        identifier == "person_identifier_type" -> "Identifikatora veids"
        identifier == "repressed_person_card_number" -> "Politiski represētās personas kartes numurs"
        identifier == "card_type" -> "Kartes veids"
        identifier == "validFrom" || identifier == "valid_from" || identifier == "starting_date" -> "Derīgs no"
        identifier == "issuance_date" || identifier == "date_of_issuance" || identifier == "issued" || identifier == "issuedOn" ||
            identifier == "issuanceDate" || identifier == "issue_date" -> "Izsniegšanas datums"
        identifier == "employee_number" -> "Darbinieka numurs"
        identifier == "employee_id" -> "Darbinieka ID"
        identifier == "position_title" -> "Amats"
        identifier == "student_id" -> "Skolēna ID"
        identifier == "document_id" || identifier == "credential_id" -> "Dokumenta ID"
        identifier == "make" -> "Marka"
        identifier == "model" -> "Modelis"
        identifier == "vin" || identifier == "chassis_number" -> "VIN / šasijas numurs"
        identifier == "engine_number" -> "Dzinēja numurs"
        identifier == "owners" -> "Transportlīdzekļa īpašnieki"
        identifier == "users" -> "Transportlīdzekļa turētāji"
        identifier == "registration_status" || identifier == "status_vehicle" -> "Reģistrācijas statuss"
        identifier == "registration_date" || identifier == "date_of_registration" -> "Reģistrācijas datums"
        identifier == "date_of_first_registration" || identifier == "first_registration_date" -> "Pirmās reģistrācijas datums"
        identifier == "register_number" -> "Reģistra numurs"
        identifier == "awardingBody_legalName" -> "Izglītības iestāde"
        identifier == "title" -> "Nosaukums"
        identifier == "commercial_name" -> "Komerciālais nosaukums"
        identifier == "territory_scope" -> "Darbības teritorija"
        identifier == "age_birth_year" || identifier == "birthdate_year" -> "Dzimšanas gads"
        identifier == "age_in_years" -> "Vecums gados"
        identifier == "bank_name" -> "Bankas nosaukums"
        // This is the general IBAN label, used only when the payment-account branch above did not
        // match.
        identifier == "iban" -> "Bankas konta numurs (IBAN)"
        identifier == "country_code" -> "Valsts kods"
        identifier == "creditValue" -> "Kredītpunktu skaits"
        identifier == "creditPoint" -> "Kredītpunkti"
        identifier == "eqfLevel" -> "EQF līmenis"
        identifier == "nqfLevel" -> "NQF līmenis"
        identifier == "expiry_date_technical_inspection" || identifier == "technical_inspection_valid_until" -> "Tehniskās apskates termiņš"
        identifier == "approval_date_technical_inspection" -> "Tehniskās apskates datums"
        identifier == "awardingBody_countryCode" -> "Izglītības iestādes valsts"
        identifier == "awardingBody_registration" -> "Iestādes reģistrācijas numurs"
        identifier == "awardingDate" -> "Piešķiršanas datums"
        identifier == "organization_unit" -> "Struktūrvienība"
        identifier == "employment_type" -> "Nodarbinātības veids"
        identifier == "employment_start_date" -> "Darba sākuma datums"
        identifier == "work_email" -> "Darba e-pasts"
        identifier == "work_phone" -> "Darba tālrunis"
        identifier == "email_address" || identifier == "email" -> "E-pasts"
        identifier == "phone_number" || identifier == "mobile_phone_number" -> "Tālruņa numurs"
        identifier == "nationality" || identifier == "nationalities" -> "Pilsonība"
        identifier == "place_of_birth" || identifier == "birth_place" -> "Dzimšanas vieta"
        identifier == "birth_city" -> "Dzimšanas pilsēta"
        identifier == "birth_state" -> "Dzimšanas reģions"
        identifier == "birth_country" -> "Dzimšanas valsts"
        identifier == "family_name_birth" || identifier == "birth_family_name" -> "Uzvārds dzimšanas brīdī"
        identifier == "given_name_birth" || identifier == "birth_given_name" -> "Vārds dzimšanas brīdī"
        identifier == "registered_family_name" -> "Reģistrētais uzvārds"
        identifier == "registered_given_name" -> "Reģistrētais vārds"
        identifier == "benefit_status_last_updated" -> "Statuss pēdējo reizi atjaunots"
        identifier == "is_repressed_person" -> "Politiski represētās personas statuss"
        identifier == "repressed_person_status_since" -> "Politiski represētās personas statuss kopš"
        identifier == "consumer_info_eu" -> "ES patēriņa dati"
        identifier == "env_info_eu" -> "ES vides dati"
        identifier == "vehicle_info_ext_eu" -> "ES transportlīdzekļa papildu dati"
        identifier == "has_restrictions" -> "Ir ierobežojumi"
        identifier == "eye_colour" -> "Acu krāsa"
        identifier == "hair_colour" -> "Matu krāsa"
        identifier == "natural_person" -> "Fiziska persona"
        identifier == "organization" -> "Juridiska persona"
        identifier == "basic_vehicle_info" -> "Transportlīdzekļa pamatdati"
        identifier == "vehicle_max_mass" || identifier == "maximum_mass_kg" || identifier == "techn_perm_max_laden_mass" -> "Maksimālā pieļaujamā masa"
        identifier == "issuing_country" -> "Izdevējvalsts"
        identifier == "issuing_authority" || identifier == "issuing_authority_latin1" || identifier == "issuing_authority_unicode" -> "Izdevējiestāde"
        identifier == "issuing_subdivision" -> "Izsniegšanas reģions"
        identifier == "document_number_techn_insp_report" -> "Tehniskās apskates protokola numurs"
        identifier == "registration_number_type" -> "Reģistrācijas numura tips"
        identifier == "vehicle_category_code" -> "Transportlīdzekļa kategorija"
        identifier == "chassis_number_type" -> "Šasijas numura tips"
        identifier == "attestation_legal_category" -> "Apliecinājuma juridiskā kategorija"
        identifier == "rel_holder_to_owner" -> "Turētāja saistība ar īpašnieku"
        identifier == "document_status" -> "Dokumenta statuss"
        identifier == "account_holder" || identifier == "account_name" || identifier == "account_holder_name" -> "Konta īpašnieks"
        identifier == "education_level" -> "Izglītības līmenis"
        identifier == "school_name" -> "Skola"
        identifier == "school_registration_number" -> "Skolas reģistrācijas numurs"
        identifier == "municipality_name" -> "Pašvaldība"
        identifier == "bic" || identifier == "business_identifier_code" -> "Bankas identifikācijas kods (BIC)"
        identifier == "cn" -> "Parakstītāja nosaukums"
        identifier == "competent_institution" -> "Kompetentā iestāde"
        identifier == "credential_holder" -> "Kartes turētājs"
        identifier == "driving_privileges" -> "Vadīšanas kategorijas"
        identifier == "emission_standard" -> "Emisiju standarts"
        identifier == "engine_capacity_cm3" || identifier == "engine_capacity" -> "Dzinēja tilpums"
        identifier == "engine_power_kw" || identifier == "engine_power" -> "Dzinēja jauda"
        identifier == "engine_info" -> "Dzinēja dati"
        identifier == "fee_exemption_entitled" -> "Tiesības uz maksas atvieglojumu"
        identifier == "fuel_type" || identifier == "energy_sources" -> "Degvielas veids"
        identifier == "height" -> "Augums"
        identifier == "weight" -> "Svars"
        identifier == "is_valid_for_fishing" -> "Derīga makšķerēšanai"
        identifier == "mass_in_running_order" || identifier == "mass_in_service_kg" -> "Masa darba kārtībā"
        identifier == "sid" -> "Parakstīšanas identifikators"
        identifier == "vehicle_category_national" -> "Nacionālā transportlīdzekļa kategorija"
        identifier == "version" -> "Versija"
        identifier == "issuing_jurisdiction" -> "Izsniegšanas jurisdikcija"
        identifier == "trust_anchor" -> "Uzticamības enkurs"
        identifier == "dtc_version" -> "Digitālā ceļošanas dokumenta versija"
        identifier == "dtc_dg1" -> "Digitālā ceļošanas dokumenta MRZ"
        identifier == "disability_status_since" -> "Invaliditātes statuss kopš"
        identifier == "disability_status_until" -> "Invaliditātes statuss līdz"
        identifier == "disability_group" -> "Invaliditātes grupa"
        identifier == "has_disability_status" -> "Invaliditātes statuss"
        identifier == "enrollment_start_date" -> "Mācību sākuma datums"
        identifier == "tax_payment_status" -> "Nodokļu maksājumu statuss"
        identifier == "thematicArea" -> "Tematiskā joma"
        identifier == "signature_usual_mark" -> "Paraksts"
        identifier == "currency" -> "Valūta"
        identifier == "product_code" -> "Produkta kods"
        identifier == "class_group" -> "Klase / grupa"
        identifier == "automation_level" -> "Automatizācijas līmenis"
        identifier == "seating_info" -> "Sēdvietu dati"
        identifier == "chassis_number_info" -> "Šasijas informācija"
        identifier == "mass_info" -> "Masas dati"
        identifier == "reconstruction_performed" -> "Veikta pārbūve"
        identifier == "towed_trailer_mass_info" -> "Piekabes masas dati"
        identifier == "axle_info_eu" -> "ES asu dati"
        identifier == "vehicle_type" -> "Transportlīdzekļa tips"
        identifier == "dimensions_info" -> "Izmēru dati"
        identifier == "co2_emissions" -> "CO₂ emisijas"
        identifier == "maximumDuration" -> "Maksimālais ilgums"
        identifier == "source_register" -> "Avota reģistrs"
        identifier == "subject" -> "Persona"
        identifier == "owner_count_lv" -> "Īpašnieku skaits Latvijā"
        identifier == "authentication_id" -> "Autentifikācijas identifikators"
        identifier == "previous_registration_country" -> "Iepriekšējās reģistrācijas valsts"
        identifier == "un_distinguishing_sign" -> "Valsts atšķirības zīme"
        identifier == "region" || identifier == "resident_state" -> "Reģions"
        identifier == "portrait_capture_date" -> "Portreta uzņemšanas datums"
        identifier == "employer_registration_number" -> "Darba devēja reģistrācijas numurs"
        identifier == "biometric_template_xx" -> "Biometriskie dati"
        identifier == "insurance_valid_until" -> "Apdrošināšana spēkā līdz"
        identifier == "year_of_manufacturing" -> "Izgatavošanas gads"
        identifier == "additional_info" -> "Papildu informācija"
        // Token and signed-object fields get one generic label; displayValue() also replaces their
        // values with the same text.
        identifier == "jwt" || identifier == "sod" || identifier == "cwt" -> "Tehniskie drošības dati"
        identifier == "dg1" || identifier == "travel_document_mrz" -> "Mašīnlasāmā zona (MRZ)"
        // dg2, dg5 and dg7 also belong to imageFields, so registryValue() returns null for them
        // and displayValue() shows the same placeholder.
        identifier == "dg2" || identifier == "dg5" || identifier == "dg7" -> "Dokumenta attēls"
        // dg1 is matched earlier, on the MRZ branch, so it never reaches this group.
        identifier == "dg6" || identifier == "dg8" || identifier == "dg9" || identifier == "dg10" || identifier == "dg11" ||
            identifier == "dg12" || identifier == "dg13" || identifier == "dg14" || identifier == "dg15" || identifier == "dg16" -> "Dokumenta datu grupa"
        identifier == "logo" -> "Dokumenta logotips"
        identifier == "iat" -> "Izsniegšanas laiks"
        identifier == "nbf" -> "Spēkā no"
        identifier == "type" -> "Veids"
        identifier == "variant" -> "Variants"
        identifier == "odometer_reading" -> "Nobraukums"
        identifier == "travel_document_number" -> "Ceļošanas dokumenta numurs"
        identifier == "travel_document_type" -> "Ceļošanas dokumenta veids"
        identifier == "approval_number" -> "Tipa apstiprinājuma numurs"
        identifier == "colours" -> "Krāsa"
        else -> "Papildu informācija"
    }

    /**
     * Returns the value unchanged only when the identifier is not in binaryFields and the value is
     * a String, Boolean or Number. For example, ("given_name", "Anna") gives "Anna", while
     * ("portrait", "Anna"), a list value and null all give null. Strings are not trimmed here.
     */
    fun registryValue(identifier: String, value: Any?): Any? =
        if (identifier in binaryFields) null
        else when (value) {
            is String, is Boolean, is Number -> value
            else -> null
        }

    /**
     * The identifier tests come before the value-type tests, so binary fields always get a
     * placeholder, even when their value is null. For example, ("portrait", null) gives "Portreta
     * attēls", while ("given_name", null), lists and maps give null.
     */
    fun displayValue(identifier: String, value: Any?): String? =
        when {
            identifier in portraitFields -> "Portreta attēls"
            identifier == "signature_usual_mark" -> "Paraksta attēls"
            // The same placeholder text is used as the field label for these identifiers.
            identifier == "dg2" || identifier == "dg5" || identifier == "dg7" -> "Dokumenta attēls"
            identifier == "logo" -> "Dokumenta logotips"
            identifier == "biometric_template_xx" -> "Biometriskie dati"
            identifier == "sod" || identifier == "cwt" || identifier == "jwt" -> "Tehniskie drošības dati"
            // A real Boolean is handled here. The string "true" goes through localizedValue()
            // instead and also ends up as "Jā".
            value is Boolean -> if (value) "Jā" else "Nē"
            value is String -> localizedValue(identifier, value)
            // Numbers use Kotlin's default text, so a Double 1.0 is shown as "1.0".
            value is Number -> value.toString()
            else -> null
        }

    /**
     * Returns the raw, unconverted value of the first portrait identifier whose value is not null,
     * or null when none is present.
     */
    fun portraitValue(values: Map<String, Any?>): Any? =
        portraitFields.firstNotNullOfOrNull { identifier -> values[identifier] }

    /**
     * Goes through the identifiers in the given order and returns the first one that yields text.
     * Strings are trimmed, each run of CR, LF or tab becomes one space, and blank strings are
     * skipped. The result is then cut to 48 characters. For example, {expiry_date: "  ",
     * date_of_expiry: "2030-01-01"} gives "2030-01-01". Dates are not reformatted here, unlike in
     * localizedValue().
     */
    private fun rawSubtitle(values: Map<String, Any?>, vararg identifiers: String): String? =
        identifiers.firstNotNullOfOrNull { identifier ->
            when (val value = values[identifier]) {
                is String -> value.trim().replace(Regex("[\\r\\n\\t]+"), " ").takeIf { it.isNotBlank() }
                is Boolean -> if (value) "Jā" else "Nē"
                is Number -> value.toString()
                else -> null
            }
        }?.take(48)

    /**
     * Matching ignores case, so "VALID" gives "Aktīvs". Unknown text is returned as received, and
     * null stays null.
     */
    private fun statusSubtitle(value: String?): String? = when (value?.lowercase()) {
        "active", "valid" -> "Aktīvs"
        "expired" -> "Beidzies"
        "inactive" -> "Neaktīvs"
        "revoked" -> "Atsaukts"
        else -> value
    }

    /**
     * Whitespace is removed first, and at least four characters must remain. For example, "LV80
     * BANK 0000 4351 9500 1" becomes "Konts •••• 5001". A shorter value gives null, which
     * listOfNotNull then drops.
     */
    private fun maskedAccount(value: String?): String? =
        value?.filterNot(Char::isWhitespace)?.takeIf { it.length >= 4 }?.let { "Konts •••• ${it.takeLast(4)}" }

    /**
     * All candidate parts are computed up front, even those the chosen document-type branch does
     * not use. The result is always non-empty because of the final default text.
     */
    fun entrySubtitle(documentType: String, values: Map<String, Any?>): String {
        val expiry = rawSubtitle(values, "expiry_date", "date_of_expiry", "valid_until", "entitlement_valid_until")?.let { "Derīgs līdz $it" }
        val document = rawSubtitle(values, "document_number", "registration_certificate_number")?.let { "Dok. nr. $it" }
        val registration = rawSubtitle(values, "registration_number")?.let { "Reģ. nr. $it" }
        // The first group that has a value wins, so an employee number hides any student_id,
        // permit or card number.
        val idNumber = rawSubtitle(values, "employee_number", "employee_id")?.let { "Darbinieka nr. $it" }
            ?: rawSubtitle(values, "student_id")?.let { "Skolēna nr. $it" }
            ?: rawSubtitle(values, "permit_number")?.let { "Atļaujas nr. $it" }
            ?: rawSubtitle(values, "card_number", "repressed_person_card_number")?.let { "Kartes nr. $it" }
            ?: rawSubtitle(values, "document_id", "credential_id")?.let { "Dok. ID $it" }
        // Given name comes before family name. If only one is present, it appears alone; if
        // neither is present, the joined text is empty and becomes null.
        val owner = listOfNotNull(
            rawSubtitle(values, "given_name", "first_name"),
            rawSubtitle(values, "family_name", "last_name")
        ).joinToString(" ").takeIf { it.isNotBlank() }
        // The status is translated after rawSubtitle() has already cut it to 48 characters.
        val status = statusSubtitle(rawSubtitle(values, "registration_status", "document_status"))?.let { "Statuss: $it" }

        // Only the first available age threshold among 21, 20 and 18 is shown. The payment-account
        // branch works because takeIf returns documentType itself when the suffix matches, so it
        // equals the subject. Otherwise it returns null, which never equals a String.
        val details = when (documentType) {
            "eu.europa.ec.av.1" -> listOfNotNull(
                rawSubtitle(values, "age_over_21")?.let { "21+: $it" }
                    ?: rawSubtitle(values, "age_over_20")?.let { "20+: $it" }
                    ?: rawSubtitle(values, "age_over_18")?.let { "18+: $it" },
                expiry
            )
            "eu.europa.ec.eudi.iban" -> listOfNotNull(
                maskedAccount(rawSubtitle(values, "iban")),
                rawSubtitle(values, "psp", "bank_name")
            )
            // Any metadata URL ending in this file name, as for the document name.
            documentType.takeIf { it.endsWith("/sca-payment-account-v1.json") } -> listOfNotNull(
                maskedAccount(rawSubtitle(values, "iban")),
                rawSubtitle(values, "psp", "bank_name")
            )
            "org.iso.7367.1.mVRC" -> listOfNotNull(
                registration,
                listOfNotNull(rawSubtitle(values, "make"), rawSubtitle(values, "model"))
                    .joinToString(" ").takeIf { it.isNotBlank() },
                document
            )
            else -> listOfNotNull(registration, document, idNumber, expiry, status, owner)
        }

        // Only the first two distinct parts are kept, so in the default list the expiry, status
        // and owner parts appear only when earlier parts are missing. For example, both numbers
        // present gives "Reģ. nr. AB123 · Dok. nr. 42". Each part can be up to 48 characters plus
        // its prefix, so the final 96-character cut can end in the middle of a part.
        return details
            .distinct()
            .take(2)
            .joinToString(" · ")
            .take(96)
            .ifBlank { "EDIM digitālais dokuments" }
    }

    /**
     * Uses suffixes, so issuance_date, awardingDate and valid_until all count as dates, plus four
     * exact names. Other identifiers keep ISO dates as given.
     */
    private fun isDateField(identifier: String): Boolean =
        identifier.endsWith("_date") ||
            identifier.endsWith("Date") ||
            identifier.endsWith("_until") ||
            identifier in setOf("valid_from", "validFrom", "starting_date", "ending_date")

    /**
     * For example, ("expiry_date", " 2031-05-09 ") is trimmed, finds no translation, and becomes
     * "09.05.2031". ("sex", "F") gives "Sieviete", while ("type", "F") keeps "F".
     */
    private fun localizedValue(identifier: String, value: String): String {
        val clean = value.trim()
        // The lowercase form is used only for matching. A value with no translation is returned
        // trimmed, with its original case.
        val translated = when (clean.lowercase()) {
            "active" -> "Aktīvs"
            "expired" -> "Beidzies derīgums"
            "inactive" -> "Neaktīvs"
            "suspended" -> "Apturēts"
            "revoked" -> "Atsaukts"
            "valid" -> "Derīgs"
            "invalid" -> "Nederīgs"
            "permanent" -> "Pastāvīgs"
            "temporary" -> "Terminēts"
            "true", "yes" -> "Jā"
            "false", "no" -> "Nē"
            "f", "female" -> if (identifier == "sex" || identifier == "gender") "Sieviete" else clean
            "m", "male" -> if (identifier == "sex" || identifier == "gender") "Vīrietis" else clean
            "full_time" -> "Pilna laika"
            "part_time" -> "Nepilna laika"
            "unknown" -> "Nezināms"
            else -> clean
        }
        // ISO dates (yyyy-mm-dd) are shown as dd.mm.yyyy
        return if (isDateField(identifier) && translated.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) {
            "${translated.substring(8, 10)}.${translated.substring(5, 7)}.${translated.substring(0, 4)}"
        } else {
            // A string that is not exactly yyyy-mm-dd, such as "2031-05-09T00:00:00Z", does not
            // match the whole pattern and passes through unchanged.
            translated
        }
    }
}
