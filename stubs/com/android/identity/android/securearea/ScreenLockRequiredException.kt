// Stand-in for com.android.identity (not served): a key that needs user authentication cannot be
// made while the device has no screen lock.
package com.android.identity.android.securearea

class ScreenLockRequiredException(message: String = "A screen lock is required") : Exception(message)
