package lv.sollevel.commonfeature.features.wallet

import lv.sollevel.businesslogic.controller.PrefsController
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.corelogic.controller.WalletCoreDocumentsController
import lv.sollevel.storagelogic.config.StorageConfig
import lv.sollevel.storagelogic.service.RealmService

/**
 * The wallet as a whole: its documents, preferences, storage and secure area.
 */
class WalletInteractor(
    private val controller: WalletCoreDocumentsController,
    private val prefManager: PrefsController,
    private val storageConfig: StorageConfig,
    private val realmService: RealmService,
    private val secureAreaRepository: SecureAreaRepository,
)
