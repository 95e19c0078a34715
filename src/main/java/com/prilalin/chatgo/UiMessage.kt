package com.prilalin.chatgo

/** A message of the transcript; branchIds lists the versions of this message, branchIndex is this one's place. */
data class UiMessage(
    val id: String,
    val role: String,
    val content: String,
    val status: String = "complete",
    val createdAt: String = "",
    val attachments: List<AttachmentInfo> = emptyList(),
    val parentId: String = "",
    val branchIds: List<String> = emptyList(),
    val branchIndex: Int = 0,
)
