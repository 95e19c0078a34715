package com.prilalin.chatgo

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import chatserver.ChatServer
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the server stand-in on a free 127.0.0.1 port and points the app's own settings at it
 * before MainActivity starts; the tests then drive the screen as a user does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ChatGoTestBase {
    protected open val token = TOKEN
    protected open val pauseMillis = 5L
    protected val staticDir: Path = Files.createTempDirectory("chatgo-static")
    protected val server by lazy { ChatServer(0, TOKEN, staticDir, pauseMillis, intArrayOf(50, 200, 800)) }
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected val api by lazy { ChatApi(StaticConfig(server.baseUrl(), TOKEN)) }
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // The libraries keep the first test's Application (its factory) and folders (FileProvider's
            // roots) in statics, while every test has its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            server.start()
            SettingsStore(app).let { it.baseUrl = server.baseUrl(); it.token = token }
        }

        override fun after() = server.stop()
    }).around(compose)

    /** The first load runs before the user acts; a send during it would be dropped by its new chat. */
    @Before fun firstLoad() = waitFor { !vm.loadingConversations }

    protected val vm: ChatViewModel get() = ViewModelProvider(compose.activity)[ChatViewModel::class.java]

    protected fun waitFor(condition: () -> Boolean) =
        // Results of the app's network calls are posted to the main looper, which is run here too.
        try {
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }
        } catch (e: ComposeTimeoutException) {
            val messages = vm.messages.map { it.role + ":" + it.status }
            throw AssertionError("timed out; error: ${vm.error}, streaming: ${vm.streaming}, messages: $messages", e)
        }

    protected fun waitForText(text: String) = waitFor {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The first control with this text or description, scrolled into a list where it is not composed yet. */
    private fun node(label: String): SemanticsNodeInteraction {
        val matcher = hasText(label) or hasContentDescription(label)
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) {
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) runCatching { lists[i].performScrollToNode(matcher) }
        }
        return compose.onAllNodes(matcher)[0]
    }

    /** Clicks through the semantics action, as covered or off-screen controls take no touch. */
    protected fun click(label: String) {
        node(label).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Clicks a dialog's button, whose label may also describe an icon behind the dialog. */
    protected fun button(label: String) {
        compose.onNode(hasText(label) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Replaces the text of the field with this label or placeholder. */
    protected fun type(field: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)
        compose.waitForIdle()
    }

    /** Types into the composer and sends, then waits for the reply to end with the given status. */
    protected fun sendMessage(text: String, status: String = "complete") {
        compose.onNode(hasSetTextAction() and hasText("Message chat-go")).performTextInput(text)
        click("Send")
        waitFor { !vm.streaming && vm.messages.lastOrNull()?.status == status }
    }

    companion object {
        const val TOKEN = "test-token"
    }
}
