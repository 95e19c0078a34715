/*
 * Counts started and stopped activities to keep a volatile foreground flag that other components
 * read. It also creates the notification channel once the process starts.
 */
package com.prilalin.chatgo

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ChatGoApp : Application(), Application.ActivityLifecycleCallbacks {
    private var started = 0

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        NotificationHelper.ensureChannel(this)
    }

    override fun onActivityStarted(activity: Activity) {
        started++
        foreground = true
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamping at zero keeps an unmatched stop from making the count negative. With one
        // started activity, a stop gives 0, so the flag turns false.
        started = (started - 1).coerceAtLeast(0)
        foreground = started > 0
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        @Volatile var foreground = false
            private set
    }
}
