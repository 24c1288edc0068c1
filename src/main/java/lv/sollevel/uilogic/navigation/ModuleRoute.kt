package lv.sollevel.uilogic.navigation

/**
 * Routes of the nested navigation graphs, one per feature module.
 */
sealed class ModuleRoute(val route: String) {
    data object CommonModule : ModuleRoute("COMMON_MODULE")
}
