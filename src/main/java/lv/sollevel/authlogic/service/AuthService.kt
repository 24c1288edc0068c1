package lv.sollevel.authlogic.service

/**
 * The user's authentication session.
 */
class AuthService
