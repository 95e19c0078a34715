package com.prilalin.chatgo

data class MemoryInfo(
    val id: String,
    val projectId: String,
    val text: String,
    val scope: String = "",
    val source: String = "",
    val pinned: Boolean = false,
)
