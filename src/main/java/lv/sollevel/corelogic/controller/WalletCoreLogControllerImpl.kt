/*
 * Adapts wallet library log records to the app's LogController and also writes them to Android's
 * log, tagged with the record's short source class name.
 */
package lv.sollevel.corelogic.controller

import android.util.Log
import eu.europa.ec.eudi.wallet.logging.Logger
import lv.sollevel.businesslogic.controller.log.LogController

class WalletCoreLogControllerImpl(
    private val logController: LogController,
) : WalletCoreLogController {

    override fun log(record: Logger.Record) {
        // For example, a.b.IssuerClient gives IssuerClient. A null or blank name falls back to the
        // fixed tag.
        val sourceTag = record.sourceClassName
            ?.substringAfterLast('.')
            ?.takeIf { it.isNotBlank() }
            ?: "EDIM Wallet ZZDEMO-DEBUG"

        // Only levels 1 and 2 are written; records at any other level are dropped.
        when (record.level) {
            // error level
            1 -> {
                // If the record has a thrown exception, it is sent to LogController in place of
                // the message.
                record.thrown?.let(logController::e) ?: logController.e { record.message }
                Log.e(sourceTag, record.message, record.thrown)
            }
            // info level
            2 -> {
                logController.i { record.message }
                Log.i(sourceTag, record.message, record.thrown)
            }
        }
    }
}
