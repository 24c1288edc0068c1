/*
 * Casts an issuance event to DocumentIssued and drains the resulting flow, discarding every value.
 */
package lv.sollevel.corelogic.controller

import eu.europa.ec.eudi.wallet.issue.openid4vci.IssueEvent

internal suspend fun WalletCoreDocumentsControllerImpl.collectIssuedDocument(event: IssueEvent) {
    handleDocumentIssued(event as IssueEvent.DocumentIssued).collect(IssuanceCompletionCollector)
}
