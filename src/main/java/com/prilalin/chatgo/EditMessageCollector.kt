/*
 * Applies streamed events from an edit to the view model. Started gives the edited message at
 * index its server parent id and gives the assistant placeholder its server id. Later events then
 * append text, set the final status, or report a failure.
 */
package com.prilalin.chatgo

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class EditMessageCollector(
    private val viewModel: ChatViewModel,
    private val index: Int,
    private val assistantId: Ref.ObjectRef<String>,
) : FlowCollector<StreamEvent> {

    override suspend fun emit(value: StreamEvent) {
        when (value) {
            is StreamEvent.Started -> {
                if (value.parentId.isNotBlank()) {
                    viewModel.messages[index] =
                        viewModel.messages[index].copy(id = value.parentId)
                }
                if (value.messageId.isNotBlank()) {
                    viewModel.replaceMessageId(assistantId.element, value.messageId)
                    // The shared ref is updated so that later deltas and status changes reach the
                    // renamed message.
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
