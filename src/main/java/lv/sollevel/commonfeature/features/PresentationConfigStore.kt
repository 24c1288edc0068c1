package lv.sollevel.commonfeature.features

import lv.sollevel.commonfeature.config.RequestUriConfig

/** The current presentation's config, handed in memory from the screen that started it to the request screen. */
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
