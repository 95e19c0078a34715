/*
 * Keeps the API base URL and token in private shared preferences; setters trim input and save
 * asynchronously through apply.
 */
package com.prilalin.chatgo

import android.content.Context
import android.content.SharedPreferences

class SettingsStore(context: Context) : ApiConfig {
    private val prefs: SharedPreferences = context.getSharedPreferences("chatgo", Context.MODE_PRIVATE)

    /**
     * Trailing slashes are trimmed on read as well as write, so a stored "x//" reads back as "x".
     */
    override var baseUrl: String
        get() = prefs.getString("base_url", "http://10.0.2.2:8080")?.trimEnd('/').orEmpty()
        set(value) = prefs.edit().putString("base_url", value.trim().trimEnd('/')).apply()

    override var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(value) = prefs.edit().putString("token", value.trim()).apply()
}
