package com.prilalin.chatgo

/** An API failure; [status] defaults to 0. */
class ApiException(message: String, val status: Int = 0) : Exception(message)
