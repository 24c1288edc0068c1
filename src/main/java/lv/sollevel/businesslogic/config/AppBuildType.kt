/*
 * Maps the generated build-type string to an enum.
 */
package lv.sollevel.businesslogic.config

import lv.sollevel.businesslogic.BuildConfig

enum class AppBuildType {
    DEBUG,
    RELEASE;

    companion object {
        fun getType(): AppBuildType {
            // Only the exact lowercase "debug" maps to DEBUG; any other build type, including
            // custom ones, falls back to RELEASE.
            return when (BuildConfig.BUILD_TYPE) {
                "debug" -> DEBUG
                else -> RELEASE
            }
        }
    }
}
