// Stand-in for the Android Credential Manager (a host service of the platform): when the user picks
// one of the wallet's registered credentials for a browser's Digital Credentials API call, it starts
// the wallet's provider activity the way the system does, with the intent that
// PendingIntentHandler.retrieveProviderGetCredentialRequest reads (the calling browser - its
// package and, from the package manager, its signing certificates - with the page's origin, the
// digital credential option with the request JSON, the picked entry), and reads the provider's
// result back.
package credentialmanager

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.credentials.CredentialOption
import android.service.credentials.CallingAppInfo
import android.service.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetDigitalCredentialOption
import androidx.credentials.provider.PendingIntentHandler
import androidx.credentials.registry.provider.EXTRA_SELECTED_ENTRY_ID
import androidx.credentials.registry.provider.RegistryManager

object CredentialManagerHost {
    private const val EXTRA_GET_CREDENTIAL_REQUEST = "android.service.credentials.extra.GET_CREDENTIAL_REQUEST"

    /** The intent that starts the app's provider activity for [requestJson] from a page of [origin] in [browser], [selectedEntryId] picked. */
    fun getCredentialIntent(context: Context, browser: String, origin: String, requestJson: String, selectedEntryId: String): Intent {
        val intent = Intent(RegistryManager.ACTION_GET_CREDENTIAL).setPackage(context.packageName)
        val activity = checkNotNull(context.packageManager.resolveActivity(intent, 0)) {
            "The app declares no activity for ${intent.action}"
        }.activityInfo
        val option = GetDigitalCredentialOption(requestJson)
        val platformOption = CredentialOption(option.type, option.requestData, option.candidateQueryData, option.isSystemProviderRequired)
        val signingInfo = checkNotNull(context.packageManager.getPackageInfo(browser, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo)
        return intent.setClassName(activity.packageName, activity.name)
            .putExtra(EXTRA_GET_CREDENTIAL_REQUEST, GetCredentialRequest(CallingAppInfo(browser, signingInfo, origin), listOf(platformOption)))
            .putExtra(EXTRA_SELECTED_ENTRY_ID, selectedEntryId)
    }

    /** The provider's credential; the exception the provider set is thrown. */
    fun result(data: Intent?): GetCredentialResponse {
        checkNotNull(data) { "The provider set no result" }
        PendingIntentHandler.retrieveGetCredentialException(data)?.let { throw it }
        return checkNotNull(PendingIntentHandler.retrieveGetCredentialResponse(data)) { "The provider set no credential" }
    }
}
