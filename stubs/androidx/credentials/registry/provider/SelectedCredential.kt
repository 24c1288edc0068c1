// Stand-in for androidx.credentials.registry (not served): which registered entries the user
// picked in the system selector. The system host puts the choice into the request's source
// bundle under the keys below.
package androidx.credentials.registry.provider

import android.os.Bundle
import androidx.credentials.provider.ProviderGetCredentialRequest

const val EXTRA_SELECTED_ENTRY_ID = "androidx.credentials.registry.provider.extra.SELECTED_ENTRY_ID"
const val EXTRA_CREDENTIAL_SET_ID = "androidx.credentials.registry.provider.extra.CREDENTIAL_SET_ID"
const val EXTRA_CREDENTIAL_SET_ELEMENTS = "androidx.credentials.registry.provider.extra.CREDENTIAL_SET_ELEMENTS"
const val EXTRA_CREDENTIAL_ID = "androidx.credentials.registry.provider.extra.CREDENTIAL_ID"
const val EXTRA_CREDENTIAL_METADATA = "androidx.credentials.registry.provider.extra.CREDENTIAL_METADATA"

class SelectedCredentialSet(
    val credentialSetId: String,
    val credentials: List<SelectedCredential>,
)

class SelectedCredential(
    val credentialId: String,
    val metadata: String?,
)

val ProviderGetCredentialRequest.selectedEntryId: String?
    get() = sourceBundle?.getString(EXTRA_SELECTED_ENTRY_ID)

val ProviderGetCredentialRequest.selectedCredentialSet: SelectedCredentialSet?
    get() {
        val bundle = sourceBundle ?: return null
        val setId = bundle.getString(EXTRA_CREDENTIAL_SET_ID) ?: return null
        val elements = bundle.getParcelableArrayList(EXTRA_CREDENTIAL_SET_ELEMENTS, Bundle::class.java).orEmpty()
        return SelectedCredentialSet(
            setId,
            elements.map { SelectedCredential(checkNotNull(it.getString(EXTRA_CREDENTIAL_ID)), it.getString(EXTRA_CREDENTIAL_METADATA)) },
        )
    }
