// Stand-in for androidx.credentials.registry (not served): one credential of a registry payload.
package androidx.credentials.registry.provider.digitalcredentials

abstract class DigitalCredentialEntry(
    val id: String,
    val entryDisplayPropertySet: Set<VerificationEntryDisplayProperties>,
)
