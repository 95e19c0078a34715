/*
 * Applies streamed events from a new send. Started swaps the local user message id for the server
 * parent id and the assistant placeholder id for its server message id. Text and status then go to
 * the current assistant id.
 */
package com.prilalin.chatgo

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SendCollector(
    private val viewModel: ChatViewModel,
    private val localUserId: String,
    private val assistantId: Ref.ObjectRef<String>,
) : FlowCollector<StreamEvent> {

    override suspend fun emit(value: StreamEvent) {
        when (value) {
            is StreamEvent.Started -> {
                if (value.parentId.isNotBlank()) {
                    // A blank id is skipped, so the local id stays.
                    viewModel.replaceMessageId(localUserId, value.parentId)
                }
                if (value.messageId.isNotBlank()) {
                    viewModel.replaceMessageId(assistantId.element, value.messageId)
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
