package lv.sollevel.businesslogic.extensions

import java.util.Locale

/**
 * Compares the language part only, so "lv-LV" matches "lv"; a null locale matches nothing.
 */
fun compareLocaleLanguage(localeToCompare: Locale, other: Locale?): Boolean =
    other != null && localeToCompare.language == other.language

/**
 * The value of the first item whose locale has the user's language, else fallback (also for a
 * null list or a matching item without a value).
 */
fun <T> getLocalizedString(
    items: List<T>?,
    userLocale: Locale,
    getLocale: (T) -> Locale?,
    getValue: (T) -> String?,
    fallback: String,
): String = items
    ?.firstOrNull { compareLocaleLanguage(userLocale, getLocale(it)) }
    ?.let(getValue)
    ?: fallback
