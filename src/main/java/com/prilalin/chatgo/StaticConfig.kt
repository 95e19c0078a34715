/*
 * Holds a fixed base URL and token given at construction.
 */
package com.prilalin.chatgo

data class StaticConfig(override val baseUrl: String, override val token: String) : ApiConfig
