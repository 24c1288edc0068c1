package lv.sollevel.authlogic.controller.auth

import lv.sollevel.businesslogic.controller.PrefsController

/**
 * Onboarding registration and the e-mail and phone verification flags, under the keys of
 * OnboardingPrefsKeys.
 */
class OnboardingStorageController(private val prefsController: PrefsController)
