package lv.sollevel.commonfeature.features

import lv.sollevel.commonfeature.config.RequestUriConfig

/** Hands the current presentation's config on to the request screen, in memory. */
object PresentationConfigStore {
    @Volatile
    var config: RequestUriConfig? = null
        private set

    fun setConfig(config: RequestUriConfig) {
        this.config = config
    }

    fun clear() {
        config = null
    }
}
