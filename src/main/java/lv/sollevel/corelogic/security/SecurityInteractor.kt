package lv.sollevel.corelogic.security

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import java.io.File
import lv.sollevel.resourceslogic.provider.ResourceProvider

/**
 * The device security checks behind the security error screen.
 */
class SecurityInteractor(private val resources: ResourceProvider) {

    /** The first check the device fails, or null when the wallet may run on it. */
    fun checkDevice(): SecurityReason? {
        val context = resources.provideContext()
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return when {
            isRooted() -> SecurityReason.DEVICE_ROOTED
            !keyguard.isDeviceSecure -> SecurityReason.NO_SCREEN_LOCK
            else -> null
        }
    }

    // A build signed with test keys, or an su binary where root tools install it
    private fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || SU_PATHS.any { File(it).exists() }

    private companion object {
        val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/su/bin/su", "/system/app/Superuser.apk")
    }
}
