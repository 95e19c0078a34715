package com.prilalin.chatgo

/** Metadata of an attached file. */
data class AttachmentInfo(
    val id: String,
    val filename: String,
    val mime: String,
    val size: Long,
    val kind: String,
    val createdAt: String = "",
)
