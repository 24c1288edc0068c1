package lv.sollevel.uilogic.navigation

/**
 * The route to open this screen with: its name, then the "key=value" arguments as the query, which
 * fill the placeholders of screenRoute.
 */
fun Screen.generateComposableNavigationLink(arguments: String): String =
    if (arguments.isEmpty()) screenName else "$screenName?$arguments"
