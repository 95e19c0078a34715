/*
 * Stores every argument of the composer text field in a function object of type (Composer, Int) ->
 * Unit, so it can be passed wherever such a function is expected. Invoking it forwards the stored
 * values, together with the composer and the changed flags, to ComposerFieldContent.
 */
package com.prilalin.chatgo

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

class ComposerField(
    private val text: String,
    private val focusRequester: FocusRequester,
    private val onTextChange: (String) -> Unit,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val singleLine: Boolean,
    private val isError: Boolean,
    private val expanded: Boolean,
    private val onSend: () -> Unit,
    private val onCancel: () -> Unit,
    private val onFocus: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val minLines: Int,
    private val maxLines: Int,
) : (Composer, Int) -> Unit {
    /**
     * All stored values are private vals fixed at construction, so showing new text or callbacks
     * needs a new ComposerField instance.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Arguments are positional, so their order must match ComposerFieldContent's parameters.
        // The changed flags are passed through unchanged.
        ComposerFieldContent(
            this.text,
            this.focusRequester,
            this.onTextChange,
            this.enabled,
            this.readOnly,
            this.singleLine,
            this.isError,
            this.expanded,
            this.onSend,
            this.onCancel,
            this.onFocus,
            this.onDismiss,
            this.onSelect,
            this.minLines,
            this.maxLines,
            composer,
            changed,
        )
    }
}
