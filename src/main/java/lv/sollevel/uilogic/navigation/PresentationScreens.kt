/*
 * Groups the presentation screen objects; they extend Screen, not this sealed class, so it only
 * serves as a namespace.
 */
package lv.sollevel.uilogic.navigation

sealed class PresentationScreens {
    data object PresentationLoading :
        Screen(name = "PRESENTATION_LOADING")

    /**
     * The route becomes "PRESENTATION_REQUEST?requestUriConfig={requestUriConfig}", with a
     * placeholder for the argument.
     */
    data object PresentationRequest :
        Screen(name = "PRESENTATION_REQUEST", parameters = "?requestUriConfig={requestUriConfig}")
}
