// Stand-in for androidx.credentials.registry (not served): the system credential registry is a
// host service, so registering keeps the latest registry of each id in this process, where the
// provider's own code can read it back. A run can make the service refuse updates (as a device
// whose registry service is unavailable does): registering then fails as the library reports it.
package androidx.credentials.registry.provider

import android.content.Context
import androidx.credentials.registry.provider.digitalcredentials.DigitalCredentialRegistry

class RegistryManager private constructor() {

    suspend fun registerCredentials(registry: DigitalCredentialRegistry) {
        if (!available) throw RegisterCredentialsUnknownException("Registry service unavailable")
        synchronized(registered) { registered[registry.id] = registry }
    }

    companion object {
        /** The action Credential Manager starts the provider's activity with for a picked credential. */
        const val ACTION_GET_CREDENTIAL = "androidx.credentials.registry.provider.action.GET_CREDENTIAL"

        val registered = linkedMapOf<String, DigitalCredentialRegistry>()

        /** False: the system's registry service refuses every update. */
        @Volatile
        var available = true

        fun create(context: Context): RegistryManager = RegistryManager()
    }
}

class RegisterCredentialsUnknownException(
    val errorMessage: CharSequence? = null,
) : Exception(errorMessage?.toString())
