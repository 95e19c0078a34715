/*
 * Creates one memory per text through the API. Each memory goes to the project list unless
 * projectId is null or blank. Suggestions are cleared only after every create succeeds.
 */
package com.prilalin.chatgo

import java.util.concurrent.CancellationException

private suspend fun ChatViewModel.saveSuggestedMemories(texts: List<String>, projectId: String?) {
        try {
            texts.forEach { text ->
                val memory = api.createMemory(projectId, text)
                if (!projectId.isNullOrBlank()) projectMemories.add(memory) else globalMemories.add(memory)
            }
            memorySuggestions.clear()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setError(e.message)
        }
    }
