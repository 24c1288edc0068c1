/*
 * Checks that the resources module, started in Koin with the Robolectric application context,
 * yields a ResourceProvider that reads both plain and formatted strings. Koin is global, so
 * tearDown stops it after each test; otherwise the next startKoin in the same process would find
 * an application already running.
 */
package lv.sollevel.resourceslogic

import androidx.test.core.app.ApplicationProvider
import lv.sollevel.resourceslogic.di.ResourcesModule
import lv.sollevel.resourceslogic.provider.ResourceProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.ksp.generated.getModule
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesModuleTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun resourceProviderReadsTheStringsThatTheHandWrittenIdsName() {
        val koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(ResourcesModule().getModule())
        }.koin
        val resources = koin.get<ResourceProvider>()

        assertEquals("Close", resources.getString(R.string.close))
        // "SEC_9" fills the placeholder of security_error_generic, so getString with arguments
        // must format the resource, not return it raw.
        assertEquals("A security check failed. Code: SEC_9", resources.getString(R.string.security_error_generic, "SEC_9"))
    }
}
