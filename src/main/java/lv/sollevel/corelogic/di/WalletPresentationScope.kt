/*
 * Marker type that names the Koin scope for presentation-time objects.
 */
package lv.sollevel.corelogic.di

import org.koin.core.annotation.Scope

@Scope
class WalletPresentationScope
