package com.dranevex.paroletta

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.StandInServer

/**
 * The README's start command, not a test: does the host's part and no more. It starts the
 * stand-in (stubs/StandInServer.kt) on a free loopback port and points the app at it, grants
 * notifications as a user who allowed them, launches MainActivity under Robolectric (with a VIEW
 * intent for -Dparoletta.link=URL) and then reads commands, one a line, from stdin or from
 * -Dparoletta.commands="cmd; cmd; …":
 *
 *   click TEXT        click the node showing TEXT (or with that content description)
 *   longclick TEXT    long-press it
 *   toggle [N]        flip the Nth switch on the screen (default the first)
 *   type TEXT         type into the first text field; "type PLACEHOLDER | TEXT" picks the field
 *   back              press back
 *   restart           close the app and start it again, with what it saved
 *   wait [MS]         let MS milliseconds pass (default 300), for the screen and for background work
 *   shot FILE         write a screenshot PNG
 *   text              print the screen's text
 *   server off|on     stop the stand-in, as a server that is down, or start it again
 *   open URL          open a link outside the app, as a browser would (the stand-in prints the
 *                     confirmation link of each sign-up, as the email would bring it)
 *   quit
 */
object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(AndroidJUnit4::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    class Session {
        @get:Rule val rule = createEmptyComposeRule()

        companion object {
            // Started here, inside Robolectric's sandbox, so that the commands reach it too; before
            // the app is created, so that the app is pointed at it.
            private val server = StandInServer(File(System.getProperty("paroletta.data", "src/main/assets/Snapshot")))

            @BeforeClass @JvmStatic fun startStandIn() {
                server.start()
                System.setProperty("paroletta.server", server.baseUrl)
                println("stand-in: ${server.baseUrl}")
            }

            @AfterClass @JvmStatic fun stopStandIn() = server.stop()
        }

        @Test fun run() {
            val app = ApplicationProvider.getApplicationContext<ParolettaApp>()
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val link = System.getProperty("paroletta.link")
            val intent = if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)
                else Intent(app, MainActivity::class.java)
            var scenario = ActivityScenario.launch<MainActivity>(intent)
            rule.waitForIdle()
            val commands = System.getProperty("paroletta.commands")?.split(';')?.asSequence()
                ?: generateSequence { readLine() }
            for (line in commands.map { it.trim() }.filter { it.isNotEmpty() }) {
                println("> $line")
                val verb = line.substringBefore(' ')
                val arg = line.substringAfter(' ', "").trim()
                try {
                    when (verb) {
                        "click" -> node(arg).shown().performClick()
                        "longclick" -> node(arg).shown().performTouchInput { longClick() }
                        "toggle" -> rule.onAllNodes(isToggleable())[(arg.toIntOrNull() ?: 1) - 1].shown().performClick()
                        "type" -> field(arg.substringBefore(" | ", "")).shown().performTextReplacement(arg.substringAfter(" | "))
                        "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                        "restart" -> {
                            scenario.close()
                            scenario = ActivityScenario.launch(MainActivity::class.java)
                        }
                        "wait" -> repeat((arg.toIntOrNull() ?: 300) / 50) {
                            Thread.sleep(50)
                            rule.mainClock.advanceTimeBy(50)
                            rule.waitForIdle()
                        }
                        "shot" -> scenario.onActivity { screenshot(it.window.decorView, File(arg)) }
                        "text" -> screenText().forEach { println("  $it") }
                        "server" -> if (arg == "off") server.stop() else server.start()
                        "open" -> (URL(arg).openConnection() as HttpURLConnection).run { println("  $responseCode ${inputStream.readBytes().decodeToString()}") }
                        "quit" -> break
                        else -> println("  unknown command: $verb")
                    }
                    rule.waitForIdle()
                } catch (e: Throwable) {
                    println("  ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
                }
            }
            scenario.close()
        }

        /** Scrolls the node into view first where it sits in a scrolling list, as a person would. */
        private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

        private fun node(text: String) =
            listOf(hasText(text) and hasClickAction(), hasContentDescription(text) and hasClickAction(), hasText(text), hasContentDescription(text),
                hasText(text, substring = true) and hasClickAction())
                .map { rule.onAllNodes(it, useUnmergedTree = false) }
                .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.onFirst()
                ?: throw AssertionError("nothing shows \"$text\"")

        private fun field(placeholder: String) =
            rule.onAllNodes(if (placeholder.isEmpty()) hasSetTextAction() else hasSetTextAction() and hasText(placeholder, substring = true)).onFirst()

        private fun screenText(): List<String> {
            val out = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                val c = node.config
                val parts = listOfNotNull(
                    c.getOrNull(SemanticsProperties.EditableText)?.let { "[field: $it]" },
                    c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() },
                    c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
                    c.getOrNull(SemanticsProperties.ToggleableState)?.let { "[switch ${it.name.lowercase()}]" },
                    "[selected]".takeIf { c.getOrNull(SemanticsProperties.Selected) == true },
                )
                if (parts.isNotEmpty()) out.add(parts.joinToString(" "))
                node.children.forEach { walk(it) }
            }
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it) }
            return out
        }

        /** The activity's window, with a bottom sheet's dialog window drawn over it. */
        private fun screenshot(decor: View, file: File) {
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            decor.draw(canvas)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
                canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
                it.draw(canvas)
            }
            file.absoluteFile.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  wrote ${file.path}")
        }
    }
}
