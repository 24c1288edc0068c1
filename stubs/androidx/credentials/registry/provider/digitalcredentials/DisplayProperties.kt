// Stand-in for androidx.credentials.registry (not served): how the system picker shows an entry
// and its fields.
package androidx.credentials.registry.provider.digitalcredentials

import android.graphics.Bitmap

class VerificationEntryDisplayProperties(
    val displayName: CharSequence,
    val displaySubtitle: CharSequence?,
    val icon: Bitmap,
)

class VerificationFieldDisplayProperties(
    val displayName: CharSequence,
    val displayValue: CharSequence? = null,
)
