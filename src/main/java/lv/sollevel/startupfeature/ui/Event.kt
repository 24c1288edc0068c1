/*
 * Only one event exists, Initialize, and it carries no data.
 */
package lv.sollevel.startupfeature.ui

import lv.sollevel.uilogic.mvi.ViewEvent

sealed class Event : ViewEvent {

    data object Initialize : Event()
}
