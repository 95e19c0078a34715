/*
 * Sends new push tokens to PushRegistration. Incoming data messages become notifications only
 * while no activity is started, and missing title or body fields fall back to default text.
 */
package com.prilalin.chatgo

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ChatGoMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistration.register(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (ChatGoApp.foreground) return // Only notify while the app is in the background.
        val data = message.data
        NotificationHelper.show(
            this,
            data["title"] ?: "chat-go",
            data["body"] ?: "A response is ready",
            data["conversation_id"],
        )
    }
}
