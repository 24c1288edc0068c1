package lv.sollevel.uilogic.mvi

/**
 * What a screen sends to its view model.
 */
interface ViewEvent

/**
 * A one-off effect a view model asks its screen to perform, such as a navigation.
 */
interface ViewSideEffect
