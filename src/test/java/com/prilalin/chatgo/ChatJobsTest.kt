package com.prilalin.chatgo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatJobsTest : ChatGoTestBase() {
    override val pauseMillis = 40L

    @Test fun sendStreamsTheReplyIntoANewConversation() {
        sendMessage("Hello there")
        waitForText("You said")
        assertEquals(listOf("user", "assistant"), vm.messages.map { it.role })
        assertTrue(vm.messages.none { it.id.startsWith("local_") })
        click("Menu")
        waitFor { vm.conversations.any { it.id == vm.conversationId && it.title == "Hello there" } }
    }

    @Test fun stopKeepsThePartialReply() {
        type("Message chat-go", "Tell me a long story please")
        click("Send")
        waitFor { vm.messages.lastOrNull()?.content.orEmpty().isNotEmpty() }
        click("Stop")
        waitForText("Stopped (partial)")
        val kept = vm.messages.last().content
        assertTrue(kept.isNotEmpty() && vm.messages.last().status == "partial")
        waitFor { runBlocking { api.getConversation(vm.conversationId!!) }.last().status == "partial" }
        assertEquals(kept, vm.messages.last().content)
    }

    @Test fun regenerateAddsASecondVersionOfTheReply() {
        sendMessage("Hello")
        click("Regenerate")
        waitFor { !vm.streaming && vm.messages.lastOrNull()?.branchIds?.size == 2 }
        waitForText("2/2")
    }

    @Test fun editReplacesTheRestAndBranchesSwitch() {
        sendMessage("First question")
        sendMessage("Second question")
        click("Edit message")
        type("First question", "Changed question")
        button("Send")
        waitFor { !vm.streaming && vm.messages.size == 2 && vm.messages[0].branchIds.size == 2 }
        assertEquals("Changed question", vm.messages[0].content)
        waitForText("2/2")
        click("Previous version")
        waitFor { vm.messages.size == 4 && vm.messages[0].content == "First question" }
        waitForText("1/2")
    }

    @Test fun newChatOpenAnotherAndADeletedOneIsDropped() {
        sendMessage("Alpha")
        val alpha = vm.conversationId!!
        click("Menu")
        click("New chat")
        assertTrue(vm.conversationId == null && vm.messages.isEmpty())
        sendMessage("Beta")
        val beta = vm.conversationId!!
        click("Menu")
        waitFor { vm.conversations.size == 2 }
        click("Alpha")
        waitFor { vm.conversationId == alpha && vm.messages.firstOrNull()?.content == "Alpha" }
        runBlocking { api.deleteConversation(beta) }
        click("Menu")
        click("Beta")
        waitForText("That conversation no longer exists.")
        waitFor { vm.conversations.none { it.id == beta } && vm.conversationId == null }
    }

    @Test fun renameAndDeleteFromTheDrawerActOnTheChatThatTheMenuNames() {
        sendMessage("Alpha")
        click("Menu")
        click("New chat")
        sendMessage("Beta")
        click("Menu")
        click("Alpha")
        waitFor { vm.messages.firstOrNull()?.content == "Alpha" }
        // The reply's end reloads the list, which moves Alpha to the top under its open menu.
        type("Message chat-go", "Tell me a long story please")
        click("Send")
        click("Menu")
        click("Conversation options Alpha")
        waitFor { !vm.streaming && vm.conversations.first().title == "Alpha" }
        click("Rename")
        type("Alpha", "Renamed")
        button("Rename")
        waitFor { vm.conversations.map { it.title } == listOf("Renamed", "Beta") }
        click("Conversation options Renamed")
        click("Rename")
        type("Renamed", "   ")
        button("Rename")
        compose.waitForIdle()
        assertEquals(listOf("Renamed", "Beta"), runBlocking { api.listConversations() }.map { it.title })
        click("Conversation options Renamed")
        click("Delete")
        button("Delete")
        waitFor { vm.conversations.map { it.title } == listOf("Beta") && vm.conversationId == null }
    }

    @Test fun searchFindsAndClearingShowsTheList() {
        sendMessage("Alpha berries")
        click("Menu")
        click("New chat")
        sendMessage("Beta")
        click("Menu")
        type("Search chats", "BERRIES")
        waitFor { vm.searchResults.map { it.title } == listOf("Alpha berries") }
        waitForText("Alpha berries")
        click("Clear search")
        assertEquals("", vm.searchQuery)
        compose.onNode(hasSetTextAction() and hasText("Search chats")).assertExists()
        waitForText("Beta")
    }

    @Test fun suggestionsFillTheComposerAndErrorsShowInTheBanner() {
        click("Help me write an email")
        compose.onNode(hasSetTextAction() and hasText("Help me write an email")).assertExists()
        click("Send")
        waitFor { !vm.streaming && vm.messages.lastOrNull()?.status == "complete" }
        server.stop()
        sendMessage("Are you there?", "error")
        assertTrue(vm.error!!.isNotBlank())
        waitForText(vm.error!!)
    }
}
