package lv.sollevel.corelogic.security

import lv.sollevel.resourceslogic.provider.ResourceProvider

/**
 * The device security checks behind the security error screen.
 */
class SecurityInteractor(private val resources: ResourceProvider)
