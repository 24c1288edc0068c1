package lv.sollevel.corelogic.controller

import android.content.ComponentName
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import androidx.activity.ComponentActivity
import eu.europa.ec.eudi.iso18013.transfer.TransferEvent
import eu.europa.ec.eudi.wallet.EudiWallet
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import lv.sollevel.businesslogic.controller.PrefKeys
import lv.sollevel.businesslogic.controller.crypto.SecureAreaRepository
import lv.sollevel.corelogic.service.WalletNfcEngagementService
import lv.sollevel.resourceslogic.provider.ResourceProvider
import lv.sollevel.storagelogic.controller.TransactionStorageController

/**
 * A proximity presentation over the wallet's transfer manager, whose events it passes on from its
 * creation until stopPresentation.
 */
class WalletCorePresentationControllerImpl(
    private val eudiWallet: EudiWallet,
    private val resourceProvider: ResourceProvider,
    private val transactionStorageController: TransactionStorageController,
    private val prefKeys: PrefKeys,
    private val secureAreaRepository: SecureAreaRepository,
) : WalletCorePresentationController {

    private val mutableEvents = MutableSharedFlow<TransferEventPartialState>(extraBufferCapacity = EVENT_BUFFER)
    override val events: SharedFlow<TransferEventPartialState> = mutableEvents.asSharedFlow()

    var config: PresentationControllerConfig? = null
        private set

    private val transferListener = TransferEvent.Listener { event ->
        when (event) {
            TransferEvent.Connecting -> mutableEvents.tryEmit(TransferEventPartialState.Connecting)
        }
    }

    init {
        eudiWallet.transferManager.addTransferEventListener(transferListener)
    }

    override fun setConfig(config: PresentationControllerConfig) {
        this.config = config
    }

    override fun toggleNfcEngagement(componentActivity: ComponentActivity, toggle: Boolean) {
        val cardEmulation = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(componentActivity) ?: return)
        if (toggle) {
            cardEmulation.setPreferredService(componentActivity, ComponentName(componentActivity, WalletNfcEngagementService::class.java))
        } else {
            cardEmulation.unsetPreferredService(componentActivity)
        }
    }

    override fun stopPresentation() {
        eudiWallet.transferManager.removeTransferEventListener(transferListener)
    }

    private companion object {
        const val EVENT_BUFFER = 16
    }
}
