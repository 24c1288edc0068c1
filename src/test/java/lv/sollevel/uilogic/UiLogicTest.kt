/*
 * Covers two pieces of UI plumbing. A UiSerializable config is Base64-encoded by UiSerializer, put
 * into a navigation link's query, parsed back out of a Uri and decoded to an equal object. A
 * command sent to WebNavigationService reaches a coroutine that collects its navigation flow.
 */
package lv.sollevel.uilogic

import android.net.Uri
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import lv.sollevel.uilogic.navigation.CommonScreens
import lv.sollevel.uilogic.navigation.NavigationCommand
import lv.sollevel.uilogic.navigation.WebNavigationService
import lv.sollevel.uilogic.navigation.generateComposableNavigationLink
import lv.sollevel.uilogic.serializer.UiSerializable
import lv.sollevel.uilogic.serializer.UiSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiLogicTest {

    data class SuccessConfig(val title: String, val buttons: List<String>) : UiSerializable

    @Test
    fun configTravelsThroughANavigationArgument() {
        val serializer = UiSerializer()
        // The title mixes non-ASCII letters with '/', '?', '&' and '='. These characters would
        // split or end a query string if they travelled unencoded.
        val config = SuccessConfig("Verifikācija pabeigta / ok?&=", listOf("dashboard"))

        val link = CommonScreens.Success.generateComposableNavigationLink("successConfig=${serializer.toBase64(config)}")
        val argument = Uri.parse("nobid.lv://$link").getQueryParameter("successConfig")

        assertEquals(config, serializer.fromBase64(argument, SuccessConfig::class.java))
        // Empty input and non-Base64 input both decode to null rather than throwing.
        assertNull(serializer.fromBase64("", SuccessConfig::class.java))
        assertNull(serializer.fromBase64("not base64 json", SuccessConfig::class.java))
    }

    @Test
    fun webNavigationCommandsReachTheirCollector() = runBlocking {
        val service = WebNavigationService()
        // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
        // waiting on the flow when navigate sends the command.
        val received = async(start = CoroutineStart.UNDISPATCHED) { service.navigation.first() }

        service.navigate(NavigationCommand.ToWeb("dashboard"))

        assertEquals(NavigationCommand.ToWeb("dashboard"), received.await())
    }
}
