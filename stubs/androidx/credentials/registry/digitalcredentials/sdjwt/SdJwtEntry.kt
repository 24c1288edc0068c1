// Stand-in for androidx.credentials.registry (not served): an SD-JWT VC entry and its claims.
package androidx.credentials.registry.digitalcredentials.sdjwt

import androidx.credentials.registry.provider.digitalcredentials.DigitalCredentialEntry
import androidx.credentials.registry.provider.digitalcredentials.VerificationEntryDisplayProperties
import androidx.credentials.registry.provider.digitalcredentials.VerificationFieldDisplayProperties

class SdJwtEntry(
    val verifiableCredentialType: String,
    val claims: List<SdJwtClaim>,
    displayProperties: Set<VerificationEntryDisplayProperties>,
    matcherResultSetKey: String,
) : DigitalCredentialEntry(matcherResultSetKey, displayProperties)

class SdJwtClaim(
    val path: List<String>,
    val resultSetKey: Any?,
    val displayProperties: Set<VerificationFieldDisplayProperties>,
    val selectivelyDisclosable: Boolean,
)
