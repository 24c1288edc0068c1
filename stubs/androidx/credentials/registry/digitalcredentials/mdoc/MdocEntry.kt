// Stand-in for androidx.credentials.registry (not served): an ISO 18013-5 mdoc entry and its
// fields.
package androidx.credentials.registry.digitalcredentials.mdoc

import androidx.credentials.registry.provider.digitalcredentials.DigitalCredentialEntry
import androidx.credentials.registry.provider.digitalcredentials.VerificationEntryDisplayProperties
import androidx.credentials.registry.provider.digitalcredentials.VerificationFieldDisplayProperties

class MdocEntry(
    val docType: String,
    val fields: List<MdocField>,
    displayProperties: Set<VerificationEntryDisplayProperties>,
    matcherResultSetKey: String,
) : DigitalCredentialEntry(matcherResultSetKey, displayProperties)

class MdocField(
    val namespace: String,
    val name: String,
    val resultSetKey: Any?,
    val displayProperties: Set<VerificationFieldDisplayProperties>,
)
