package com.prilalin.chatgo

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectJobsTest : ChatGoTestBase() {
    @Test fun createEditSelectAndDeleteAProject() {
        click("Menu")
        click("New project")
        button("Create")
        assertTrue(vm.projects.isEmpty())
        click("New project")
        type("Name", "Work")
        type("Instructions", "Answer briefly")
        button("Create")
        waitFor { vm.projects.size == 1 && vm.selectedProjectId == vm.projects[0].id }
        val project = vm.projects[0]
        sendMessage("Inside the project")
        waitForText("asks: \"Answer briefly\"")
        assertEquals(project.id, runBlocking { api.listConversations() }.single().projectId)
        click("Menu")
        click("All chats")
        click("New chat")
        sendMessage("Outside")
        click("Menu")
        click("Work")
        waitFor { vm.visibleConversations().map { it.title } == listOf("Inside the project") && vm.conversationId == null }
        click("Edit project Work")
        type("Name", "Work 2")
        type("Instructions", "Be brief")
        button("Save")
        waitFor { vm.projects.single() == ProjectInfo(project.id, "Work 2", "Be brief") }
        click("Edit project Work 2")
        button("Delete")
        waitFor { vm.projects.isEmpty() && vm.selectedProjectId == null }
        assertTrue(runBlocking { api.listProjects() }.isEmpty())
    }

    @Test fun projectAndGlobalMemoriesAreListedAddedAndDeleted() {
        val project = runBlocking { api.createProject("Home", "") }
        compose.runOnUiThread { vm.refreshProjects() }
        waitFor { vm.projects.isNotEmpty() }
        click("Menu")
        click("Edit project Home")
        type("New memory", "Has a cat")
        button("Add")
        waitFor { vm.projectMemories.map { it.text } == listOf("Has a cat") }
        assertEquals(listOf("Has a cat"), runBlocking { api.listMemories(project.id) }.map { it.text })
        click("Delete memory")
        waitFor { vm.projectMemories.isEmpty() && runBlocking { api.listMemories(project.id) }.isEmpty() }
        button("Cancel")
        click("Settings")
        type("New memory", "Likes tea")
        button("Add")
        waitFor { vm.globalMemories.map { it.text } == listOf("Likes tea") }
        click("Delete memory")
        waitFor { vm.globalMemories.isEmpty() && runBlocking { api.listMemories(null) }.isEmpty() }
    }

    @Test fun memorySuggestionsAreReviewedAndSaved() {
        sendMessage("I like green tea")
        click("Menu")
        click("Conversation options I like green tea")
        click("Suggest memories")
        waitFor { vm.memorySuggestions.toList() == listOf("I like green tea") }
        button("Save")
        waitFor { runBlocking { api.listMemories(null) }.map { it.text } == listOf("I like green tea") }
        click("Conversation options I like green tea")
        click("Suggest memories")
        waitForText("No new memories were suggested.")
    }
}
