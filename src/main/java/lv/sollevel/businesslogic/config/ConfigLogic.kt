/*
 * Contract for app configuration; implementers supply the flavor and environment, while the build
 * type and version have defaults.
 */
package lv.sollevel.businesslogic.config

interface ConfigLogic {

    val appFlavor: AppFlavor

    val environmentConfig: EnvironmentConfig

    val appBuildType: AppBuildType
        get() = AppBuildType.getType()

    val appVersion: String
        get() = "1.2.126-575"
}
