package com.prilalin.chatgo

/** The usage windows; a window is null when the server gives none. */
data class UsageInfo(val rolling: UsageMeter?, val weekly: UsageMeter?, val monthly: UsageMeter?)

data class UsageMeter(val status: String, val percent: Int, val resetsAt: String)
