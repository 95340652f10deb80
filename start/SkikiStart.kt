/*
 * The start: runs the app's MainActivity under Robolectric (the host here) against the stub server,
 * takes user steps from the command line, prints the screen's texts and writes a PNG after each step.
 * Steps: click:TEXT, type:TEXT (first text field), clip:TEXT (clipboard), wait:SECONDS, back, allow
 * (the user lets the app install packages) and app:PACKAGE (an app is installed).
 */
package start

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.ui.main.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import proxycore.ProxyCore
import stubs.StubServer

/**
 * Runs the session class through JUnitCore, so the program takes plain arguments. It prints every
 * failure trace and exits with 0 only when all tests passed.
 */
fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // JUnit builds the test class itself and passes it no arguments, so the steps travel in a
    // system property joined by newlines. For this reason a step cannot contain a newline.
    System.setProperty("skiki.steps", args.joinToString("\n"))
    val result = JUnitCore.runClasses(SkikiStartSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * 360 by 640 dp at xhdpi, which is twice the base density, gives PNGs of 720 by 1280 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SkikiStartSession {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Scenarios launched for the app's own other screens, newest last. The back step closes the
     * last one.
     */
    private val opened = mutableListOf<ActivityScenario<*>>()

    @Test
    fun run() {
        // A missing property gives no steps, so only the start screen is shown and saved as
        // screen-0.
        val steps = System.getProperty("skiki.steps").orEmpty().split('\n').filter { it.isNotBlank() }
        show("start", 0)
        steps.forEachIndexed { index, step ->
            val arg = step.substringAfter(':')
            when (step.substringBefore(':')) {
                "click" -> {
                    // Scrolls the first scrollable container to the text. runCatching swallows the
                    // error when there is no such container or no match, and the click is still
                    // tried.
                    runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(arg, substring = true)) }
                    // An exact match is preferred: with nodes reading "OK" and "OK now", click:OK
                    // picks "OK". Substring matching is used only when no node matches exactly.
                    val exact = rule.onAllNodes(hasText(arg)).fetchSemanticsNodes().isNotEmpty()
                    rule.onAllNodes(hasText(arg, substring = !exact)).onFirst().performClick()
                }
                "type" -> rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(arg)
                "clip" -> clipboard().setPrimaryClip(ClipData.newPlainText("start", arg))
                "wait" -> rule.mainClock.advanceTimeBy(arg.toLong() * 1000)
                "allow" -> shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
                "app" -> shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
                    PackageInfo().apply { packageName = arg; applicationInfo = ApplicationInfo().apply { packageName = arg } },
                )
                "back" -> opened.removeLastOrNull()?.let { scenario ->
                    scenario.close()
                    // Back on the main screen, it resumes as on a device.
                    if (opened.isEmpty()) rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
                } ?: rule.activity.finish()
                else -> error("Unknown step $step")
            }
            // Step screens are numbered from 1 after the start screen.
            show(step, index + 1)
        }
    }

    /** Lets the app's work settle, opens what it started, then prints the texts and writes a PNG. */
    private fun show(step: String, index: Int) {
        // Up to 8 rounds of a 250 ms sleep and an idle wait, each taking at most one started
        // activity. return@repeat only moves on to the next round.
        repeat(8) {
            Thread.sleep(250)
            rule.waitForIdle()
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return@repeat
            println("started: $intent")
            // Activities of other packages are printed but not launched.
            if (intent.component?.packageName == RuntimeEnvironment.getApplication().packageName) {
                // The main screen stops under another of the app's screens, as on a device.
                if (opened.isEmpty()) rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
                opened += ActivityScenario.launch<android.app.Activity>(intent)
            }
        }
        println("== $step")
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // Clearing the toast lets the next show report only a newer one.
        ShadowToast.reset()
        clipboard().primaryClip?.getItemAt(0)?.text?.let { println("clipboard: $it") }
        ProxyCore.config?.let { println("core config: $it") }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        // The path is relative to the working directory.
        val file = File("target/start/screen-$index.png").apply { parentFile.mkdirs() }
        // Only the last root found is captured, so with several windows present the PNG shows just
        // that one.
        val bitmap = rule.onAllNodes(isRoot()).onLast().captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${file.path}")
    }

    private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Walks the semantics tree depth first, printing a node's texts and its editable text in
     * brackets on one line.
     */
    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })
        if (texts.isNotEmpty()) println("  " + texts.joinToString(" "))
        node.children.forEach(::printTexts)
    }

    companion object {
        /**
         * Runs before the rule launches MainActivity, so the proxy and trust store settings are in
         * place before the app makes any HTTPS request.
         */
        @JvmStatic
        @BeforeClass
        fun stub() {
            StubServer.start()
        }
    }
}
