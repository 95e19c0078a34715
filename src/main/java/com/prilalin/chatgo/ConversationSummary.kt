/*
 * One conversation's list entry; snippet and projectId default to empty strings.
 */
package com.prilalin.chatgo

data class ConversationSummary(
    val id: String,
    val title: String,
    val model: String,
    val updatedAt: String,
    val snippet: String = "",
    val projectId: String = "",
)
