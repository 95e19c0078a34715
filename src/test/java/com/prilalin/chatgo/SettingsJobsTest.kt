package com.prilalin.chatgo

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsJobsTest : ChatGoTestBase() {
    private fun openSettings() {
        click("Menu")
        click("Settings")
        waitForText("Control room")
    }

    @Test fun personalityLoadsAndSavesCustomInstructions() {
        runBlocking { api.saveCustomInstructions("Be kind") }
        openSettings()
        waitForText("Be kind")
        type("Custom instructions", "Be terse")
        click("Save")
        waitFor { runBlocking { api.customInstructions() } == "Be terse" }
    }

    @Test fun usageShowsTheMetersOrTheError() {
        sendMessage("Count me")
        openSettings()
        waitForText("2% · ok")
        click("Close settings")
        server.stop()
        openSettings()
        waitFor { vm.usageError != null }
        waitForText(vm.usageError!!)
    }

    @Test fun appShowsTheVersionAndPostsATestNotification() {
        openSettings()
        waitForText("dev-709e196")
        click("Test notification")
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
    }

    @Test fun updateFollowsTheManifestAndChecksTheDownload() {
        val apk = "new build".toByteArray()
        staticDir.resolve("chat-go-2.apk").toFile().writeBytes(apk)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        fun update(versionCode: Int, sha256: String, url: String = server.baseUrl() + "/chat-go-2.apk"): String {
            staticDir.resolve("chat-go-version.json").toFile().writeText(
                """{"versionName":"2.0","versionCode":$versionCode,"sha256":"$sha256","url":"$url"}""",
            )
            click("Update")
            waitFor { !vm.updating }
            return vm.updateStatus.orEmpty()
        }
        openSettings()
        assertEquals("No update manifest found.", update(BuildVersionCode + 1, sha, url = ""))
        assertEquals("You're on the latest version (dev-709e196).", update(BuildVersionCode, sha))
        assertEquals("Allow installs from chat-go, then tap Update again.", update(BuildVersionCode + 1, sha))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("Opening installer…", update(BuildVersionCode + 1, sha))
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        assertEquals("new build", app.contentResolver.openInputStream(installer.data!!)!!.reader().readText())
        assertEquals("Update failed: update checksum mismatch", update(BuildVersionCode + 1, "0".repeat(64)))
        waitForText("Update failed: update checksum mismatch")
    }
}
