// Stand-in for androidx.credentials.registry (not served): the system credential registry is a
// host service, so registering keeps the latest registry of each id in this process, where the
// provider's own code can read it back.
package androidx.credentials.registry.provider

import android.content.Context
import androidx.credentials.registry.provider.digitalcredentials.DigitalCredentialRegistry

class RegistryManager private constructor() {

    suspend fun registerCredentials(registry: DigitalCredentialRegistry) {
        synchronized(registered) { registered[registry.id] = registry }
    }

    companion object {
        val registered = linkedMapOf<String, DigitalCredentialRegistry>()

        fun create(context: Context): RegistryManager = RegistryManager()
    }
}

class RegisterCredentialsUnknownException(
    val errorMessage: CharSequence? = null,
) : Exception(errorMessage?.toString())
