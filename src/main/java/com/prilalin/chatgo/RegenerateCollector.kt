/*
 * Applies streamed events from a regeneration. Only the assistant message is renamed to its server
 * id. Deltas then append text, Done sets the status, and Failure reports the error and marks the
 * message as "error".
 */
package com.prilalin.chatgo

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class RegenerateCollector(
    private val viewModel: ChatViewModel,
    private val assistantId: Ref.ObjectRef<String>,
) : FlowCollector<StreamEvent> {

    override suspend fun emit(value: StreamEvent) {
        when (value) {
            is StreamEvent.Started -> {
                if (value.messageId.isNotBlank()) {
                    viewModel.replaceMessageId(assistantId.element, value.messageId)
                    // Without this update, later events would look up the old placeholder id.
                    assistantId.element = value.messageId
                }
            }
            is StreamEvent.Delta -> viewModel.appendTo(assistantId.element, value.text)
            is StreamEvent.Done -> viewModel.setStatus(assistantId.element, value.status)
            is StreamEvent.Failure -> {
                viewModel.setError(value.message)
                viewModel.setStatus(assistantId.element, "error")
            }
        }
    }
}
