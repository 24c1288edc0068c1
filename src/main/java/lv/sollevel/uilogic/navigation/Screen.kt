/*
 * Base destination whose route is name followed by parameters, so "SPLASH" with no parameters
 * gives "SPLASH".
 */
package lv.sollevel.uilogic.navigation

open class Screen(
    name: String,
    parameters: String = "",
    webPath: String = ""
) :
    NavigatableItem {
    val screenRoute = "$name$parameters"
    val screenName = name
    val path = webPath
}
