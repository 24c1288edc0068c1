/*
 * Constant names must equal the uppercased Gradle flavor names so they can be looked up.
 */
package lv.sollevel.businesslogic.config

enum class AppFlavor {
    DEMO,
    PROD,
    ZZDEV,
    ZZWEB,
    ZZDEMO
}
