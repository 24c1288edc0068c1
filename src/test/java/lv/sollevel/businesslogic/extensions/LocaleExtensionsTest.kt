/*
 * Tests getLocalizedString on a list of (Locale?, String?) pairs. The user locale lv-LV picks the
 * lv item and en-US picks the en-GB item, so matching goes by language alone. German, a null list
 * and an English item with a null value all give the fallback.
 */
package lv.sollevel.businesslogic.extensions

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocaleExtensionsTest {

    private val names = listOf(Locale("en", "GB") to "Identity card", null to "Untagged", Locale("lv") to "Personas apliecība")

    private fun localized(items: List<Pair<Locale?, String?>>?, user: Locale) =
        getLocalizedString(items, user, getLocale = { it.first }, getValue = { it.second }, fallback = "fallback")

    @Test
    fun localizedStringMatchesTheLanguageAndFallsBackOtherwise() {
        assertEquals("Personas apliecība", localized(names, Locale("lv", "LV")))
        assertEquals("Identity card", localized(names, Locale.US))
        assertEquals("fallback", localized(names, Locale.GERMAN))
        assertEquals("fallback", localized(null, Locale.US))
        // The language matches here, but the item's value is null, so the result is still the
        // fallback.
        assertEquals("fallback", localized(listOf(Locale.ENGLISH to null), Locale.US))
    }
}
