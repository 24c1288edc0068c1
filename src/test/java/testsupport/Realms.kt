package testsupport

import io.realm.kotlin.internal.interop.realmc
import org.junit.Assume.assumeTrue

/**
 * The one place that decides whether tests that open a Realm run: Realm ships its native library
 * for Linux x86_64 only, so on other machines (Arm) those tests are reported as skipped. Realm's
 * native library loads once per class loader, so they all use the default Robolectric
 * configuration and share one sandbox.
 */
fun assumeRealmLoads() {
    val realmLoads = runCatching { realmc.realm_get_library_version() }.isSuccess
    assumeTrue("Realm's native library does not load on this machine", realmLoads)
}
