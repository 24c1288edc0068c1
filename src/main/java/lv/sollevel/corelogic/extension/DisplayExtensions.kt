/*
 * Pick the name matching the user's locale from claim display lists and credential display lists
 * by handing each to the shared getLocalizedString with its locale and name accessors.
 */
package lv.sollevel.corelogic.extension

import eu.europa.ec.eudi.openid4vci.Display
import eu.europa.ec.eudi.wallet.document.metadata.DocumentMetaData
import lv.sollevel.businesslogic.extensions.getLocalizedString
import java.util.Locale

/**
 * The receiver may be null and is passed on as is, together with the fallback.
 */
fun List<DocumentMetaData.Claim.Display>?.getLocalizedClaimName(userLocale: Locale, fallback: String) =
    getLocalizedString(items = this, userLocale = userLocale, getLocale = { it.locale }, getValue = { it.name }, fallback = fallback)

fun List<Display>.getLocalizedDisplayName(userLocale: Locale, fallback: String) =
    getLocalizedString(items = this, userLocale = userLocale, getLocale = { it.locale }, getValue = { it.name }, fallback = fallback)
