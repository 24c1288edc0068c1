// Stand-in for androidx.credentials.registry (not served): what a provider hands to the system
// credential registry, a typed blob of credentials plus the matcher that picks among them.
package androidx.credentials.registry.provider.digitalcredentials

open class DigitalCredentialRegistry(
    val id: String,
    val credentials: ByteArray,
    val matcher: ByteArray,
)
