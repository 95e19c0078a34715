package com.prilalin.chatgo

/** Connection settings for the server API. */
interface ApiConfig {
    val baseUrl: String
    val token: String
}
