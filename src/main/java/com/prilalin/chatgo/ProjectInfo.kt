package com.prilalin.chatgo

data class ProjectInfo(val id: String, val name: String, val instructions: String)
