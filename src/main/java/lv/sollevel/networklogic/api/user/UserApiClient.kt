package lv.sollevel.networklogic.api.user

/**
 * The backend's user and onboarding API.
 */
class UserApiClient
