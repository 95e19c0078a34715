package com.prilalin.chatgo

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FirstStartTest : ChatGoTestBase() {
    override val token = ""

    @Test fun settingsOpenFirstAWrongTokenShowsTheErrorAndSaveLoadsTheFirstConversation() {
        waitForText("Control room")
        runBlocking { api.streamMessage(api.createConversation(), "Seeded hello").collect() }
        type("Server URL", server.baseUrl() + "/")
        type("API token", "wrong")
        click("Save")
        waitForText("invalid API token")
        assertTrue(vm.conversations.isEmpty())
        click("Menu")
        click("Settings")
        type("API token", TOKEN)
        click("Save")
        waitFor { vm.messages.firstOrNull()?.content == "Seeded hello" }
        assertEquals(vm.conversations.single().id, vm.conversationId)
    }
}
