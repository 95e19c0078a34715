package com.prilalin.chatgo

/** The version manifest served next to the APK. */
data class UpdateInfo(val versionName: String, val versionCode: Int, val sha256: String, val url: String)
