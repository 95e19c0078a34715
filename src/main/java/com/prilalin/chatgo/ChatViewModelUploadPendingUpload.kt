/*
 * Passes the pending attachment to prepareUpload and returns its result.
 */
package com.prilalin.chatgo

private suspend fun ChatViewModel.uploadPendingUpload(initial: PendingAttachment): UploadData {
        return prepareUpload(initial)
    }
