package lv.sollevel.signfeature.interactor

import android.content.Context
import androidx.activity.ComponentActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.sollevel.businesslogic.controller.log.LogController
import lv.sollevel.networklogic.api.wallet.WalletApiClient
import lv.sollevel.networklogic.model.wallet.IncludedFile
import lv.sollevel.networklogic.model.wallet.SignDocumentRequest
import lv.sollevel.networklogic.model.wallet.SignDocumentResponse
import lv.sollevel.networklogic.model.wallet.ValidateContainerResponse
import lv.sollevel.resourceslogic.R
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.signfeature.util.FilePickerHelper

/**
 * eParaksts signing through the wallet backend: sign or e-seal a file the user picks, validate a
 * signed container, download the signed result and close the signing session.
 */
class SignDocumentInteractor(
    private val context: Context,
    private val walletApiClient: WalletApiClient,
    private val resourceProvider: ResourceProvider,
    private val logController: LogController,
    private val filePickerHelper: FilePickerHelper,
) {

    /** Signs (or, with [seal], e-seals) a file the user picks under the identity [sid]. */
    suspend fun signDocument(activity: ComponentActivity, sid: String, seal: Boolean): Result<SignDocumentResponse> =
        pick(activity).mapCatching { file ->
            val request = SignDocumentRequest(sid, listOf(IncludedFile(file.name)))
            if (seal) walletApiClient.sealDocument(request, file) else walletApiClient.signDocument(request, file)
        }.mapCatching { it.getOrThrow() }.logged()

    /** Validates a signed container the user picks. */
    suspend fun validateContainer(activity: ComponentActivity): Result<ValidateContainerResponse> =
        pick(activity).mapCatching { walletApiClient.validateContainer(it) }.mapCatching { it.getOrThrow() }.logged()

    /** Saves the signed container of [requestId] among the app's files; the saved file. */
    suspend fun downloadDocument(requestId: String): Result<File> =
        walletApiClient.downloadDocument(requestId).mapCatching { response ->
            val file = File(File(context.filesDir, SIGNED_DIRECTORY).apply { mkdirs() }, "$requestId$CONTAINER_EXTENSION")
            withContext(Dispatchers.IO) {
                checkNotNull(response.body()).byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }
            file
        }.logged()

    /** [type] is the kind of signing the session was for: "sign" or "eseal". */
    suspend fun closeSigningSession(requestId: String, type: String): Result<Unit> =
        walletApiClient.closeSigningSession(requestId, type).logged()

    /** The text to show for a failure of this interactor. */
    fun errorMessage(error: Throwable): String =
        error.localizedMessage ?: resourceProvider.getString(R.string.common_error_message)

    private suspend fun pick(activity: ComponentActivity): Result<File> =
        runCatching { filePickerHelper.pickFile(activity) ?: throw NoSuchElementException(resourceProvider.getString(R.string.common_error_message)) }

    private fun <T> Result<T>.logged(): Result<T> = onFailure { logController.e(it) }

    private companion object {
        const val SIGNED_DIRECTORY = "signed"
        const val CONTAINER_EXTENSION = ".asice"
    }
}
