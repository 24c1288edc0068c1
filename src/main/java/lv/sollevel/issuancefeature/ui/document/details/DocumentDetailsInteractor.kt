package lv.sollevel.issuancefeature.ui.document.details

/**
 * A document's details for the web UI. Nothing asks it for any yet: the dashboard gives the
 * documents.
 */
class DocumentDetailsInteractor
