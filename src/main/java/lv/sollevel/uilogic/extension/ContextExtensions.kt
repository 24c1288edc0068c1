package lv.sollevel.uilogic.extension

import android.content.Context
import android.net.Uri

/**
 * Keeps a deep link for the app to open once the current flow is done.
 */
fun Context.cacheDeepLink(link: Uri) {
    getSharedPreferences(DEEP_LINK_PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putString(CACHED_DEEP_LINK, link.toString())
        .apply()
}

private const val DEEP_LINK_PREFERENCES = "edim_deep_link"
private const val CACHED_DEEP_LINK = "cached_deep_link"
