/*
 * Resolves configuration from build-generated constants and derives the environment from the
 * resolved flavor.
 */
package lv.sollevel.businesslogic.config

import lv.sollevel.businesslogic.BuildConfig

class ConfigLogicImpl : ConfigLogic {

    override val appFlavor: AppFlavor
        get() = try {
            AppFlavor.valueOf(BuildConfig.FLAVOR.uppercase())
        } catch (e: IllegalArgumentException) {
            AppFlavor.ZZDEV
        }

    override val environmentConfig: EnvironmentConfig
        get() {
            // Builds a new instance on each access; the exhaustive when must gain a branch
            // whenever AppFlavor gains a constant.
            return when (appFlavor) {
                AppFlavor.ZZDEV -> ZZDevEnvironmentConfig()
                AppFlavor.ZZWEB -> ZZDevEnvironmentConfig()
                AppFlavor.ZZDEMO -> ZZDevEnvironmentConfig()
                AppFlavor.DEMO -> DemoEnvironmentConfig()
                AppFlavor.PROD -> ProdEnvironmentConfig()
            }
        }
}
