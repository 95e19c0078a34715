/*
 * Closed set of stream events: a start with message and parent ids, a text delta, a done status,
 * or a failure message.
 */
package com.prilalin.chatgo

sealed interface StreamEvent {
    data class Started(val messageId: String, val parentId: String) : StreamEvent
    data class Delta(val text: String) : StreamEvent
    data class Done(val status: String) : StreamEvent
    data class Failure(val message: String) : StreamEvent
}
