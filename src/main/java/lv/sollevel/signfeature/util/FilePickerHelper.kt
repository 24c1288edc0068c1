/*
 * Turns the activity-result file picker into a suspend call and copies the chosen document into
 * the app's cache. pickFile registers a one-shot OpenDocument launcher on the main thread and
 * suspends until the picker answers. It then switches to the IO dispatcher, names the copy after
 * the document's display name and streams the content into it.
 */
package lv.sollevel.signfeature.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Lets the user choose a file through the system file picker and gives the app a copy of it.
 */
class FilePickerHelper(private val context: Context) {

    /**
     * Opens the picker over [activity]; the chosen file copied into the app's cache, or null when
     * the user chose nothing.
     */
    suspend fun pickFile(activity: ComponentActivity, mimeTypes: Array<String> = arrayOf("*/*")): File? {
        // Registering and launching happen on Main; a null uri, meaning nothing was chosen,
        // returns null before any copy is made.
        val uri = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Uri?> { continuation ->
                lateinit var launcher: ActivityResultLauncher<Array<String>>
                // Registering on activityResultRegistry directly, rather than through
                // registerForActivityResult, is allowed after the activity has started; the
                // callback unregisters the launcher, so each call leaves no registration behind.
                launcher = activity.activityResultRegistry.register(KEY, ActivityResultContracts.OpenDocument()) { uri ->
                    launcher.unregister()
                    // Resumes the suspended caller with the chosen uri or null.
                    continuation.resume(uri)
                }
                // If the caller is cancelled first, the launcher is unregistered, so a later
                // picker result finds no callback.
                continuation.invokeOnCancellation { launcher.unregister() }
                launcher.launch(mimeTypes)
            }
        } ?: return null
        return withContext(Dispatchers.IO) {
            // A later pick with the same display name overwrites the earlier copy, because the
            // output stream truncates the file.
            val file = File(context.cacheDir, displayName(uri))
            // openInputStream may return null; checkNotNull then throws IllegalStateException,
            // which reaches the caller as an exception.
            checkNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME, then the last path segment after its final slash, then
     * DEFAULT_NAME, so the result is never null.
     */
    private fun displayName(uri: Uri): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: DEFAULT_NAME

    private companion object {
        const val KEY = "lv.sollevel.signfeature.pickFile"
        const val DEFAULT_NAME = "document"
    }
}
