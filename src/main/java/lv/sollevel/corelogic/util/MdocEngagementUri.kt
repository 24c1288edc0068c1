/*
 * Checks an mdoc QR string and rebuilds it as "mdoc:" followed by unpadded base64url engagement
 * bytes. Every failure throws IllegalArgumentException.
 */
package lv.sollevel.corelogic.util

import com.android.identity.mdoc.engagement.EngagementParser
import java.util.Base64

object MdocEngagementUri {
    fun normalize(input: String): String {
        val trimmed = input.trim()
        require(trimmed.length <= 32768 && trimmed.startsWith("mdoc:", ignoreCase = true)) {
            "Nederīgs mdoc QR kods."
        }
        val rawValue = trimmed.substring(5).removePrefix("//")
        require(rawValue.isNotEmpty() && rawValue.matches(Regex("[A-Za-z0-9_-]+={0,2}"))) {
            "Nederīgs mdoc savienojuma formāts."
        }
        val engagementBytes = Base64.getUrlDecoder().decode(rawValue)
        val engagement = EngagementParser(engagementBytes).parse()
        require(engagement.connectionMethods.isNotEmpty()) {
            "QR kodā nav savienojuma veida."
        }
        // Re-encoding without padding maps padded and unpadded inputs to the same string.
        return "mdoc:" + Base64.getUrlEncoder().withoutPadding().encodeToString(engagementBytes)
    }
}
