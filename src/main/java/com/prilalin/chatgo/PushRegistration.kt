package com.prilalin.chatgo

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// Bridges Firebase Cloud Messaging to the server's push-token registration.
object PushRegistration {
    // True when a Firebase app has been initialized; any failure counts as not configured.
    fun configured(context: Context): Boolean = runCatching {
        FirebaseApp.getApps(context).isNotEmpty()
    }.getOrDefault(false)

    // Resolves to null when Firebase isn't set up or the token request fails.
    suspend fun token(context: Context): String? = suspendCancellableCoroutine { cont ->
        if (!configured(context)) {
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        runCatching {
            FirebaseMessaging.getInstance().token
        }.onSuccess { task ->
            task.addOnCompleteListener { result ->
                cont.resume(if (result.isSuccessful) result.result else null)
            }
        }.onFailure { cont.resume(null) }
    }

    fun register(context: Context, token: String) {
        val settings = SettingsStore(context)
        if (settings.baseUrl.isBlank() || settings.token.isBlank()) return
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { ChatApi(settings).registerPushToken(token) }
        }
    }
}
