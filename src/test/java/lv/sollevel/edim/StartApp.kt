package lv.sollevel.edim

import android.app.KeyguardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import localbackend.LocalBackend
import localbackend.TrustRegistry
import lv.sollevel.networklogic.di.BACKEND_URL_PROPERTY
import lv.sollevel.webbridge.WebBridge
import org.koin.core.context.GlobalContext
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (./start): runs the app in its host here, Robolectric, with the local backend
 * server. It starts the launcher activity of the merged manifest, lets it settle, prints the text
 * the screen shows and saves a screenshot. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EdimApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        LocalBackend().start().use { backend ->
            System.setProperty(BACKEND_URL_PROPERTY, backend.url)
            println("Local backend: ${backend.url}")
            // The trust registry publishes its first snapshot, which the sync fetches once the app provides the wallet
            TrustRegistry.publish(backend, 1, emptyList())
            // The phone has a screen lock, as the wallet requires
            val app = ApplicationProvider.getApplicationContext<EdimApplication>()
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)

            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForIdle()
                val root = compose.onRoot(useUnmergedTree = true)
                println("Screen text:\n" + root.fetchSemanticsNode().texts().joinToString("\n") { "  $it" })
                // The web shell: the page the WebView loaded (the web front end is a separate program)
                GlobalContext.getOrNull()?.getOrNull<WebBridge>()?.webView?.let { println("Web page: ${shadowOf(it).lastLoadedUrl}") }
                val png = File(System.getProperty("start.screenshot", "target/start/screen.png")).absoluteFile
                png.parentFile.mkdirs()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: $png")
            }
        }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
}
