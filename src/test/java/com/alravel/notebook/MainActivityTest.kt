/*
 * Runs MainActivity's startup under Robolectric with RecordingWebView as the web view shadow. It
 * checks that the bridge holds the expected plugin class under each registered name, then calls
 * two plugins through AppHarness.resolve and checks their replies.
 */
package com.alravel.notebook

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: MainActivity builds the bridge with the three plugins, which answer calls. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    @Test
    fun startsTheBridgeWithItsThreePlugins() {
        val app = AppHarness()
        for ((name, type) in listOf(
            "LocalModel" to LocalModelPlugin::class.java,
            "EmbeddedBrowser" to EmbeddedBrowserPlugin::class.java,
            "AppUpdate" to AppUpdatePlugin::class.java,
        )) {
            // Compares exact runtime classes, so a subclass registered under the name would fail
            // the check.
            assertEquals(type, app.bridge.getPlugin(name).instance.javaClass)
            println("Registered plugin: $name -> ${type.simpleName}")
        }
        val status = app.resolve("LocalModel", "modelStatus")
        println("LocalModel.modelStatus -> $status")
        // Nothing in this test supplies a model, so the status must report none present.
        assertFalse(status.getBoolean("present"))
        val tab = app.resolve("EmbeddedBrowser", "newTab", JSONObject().put("url", "https://example.org/"))
        println("EmbeddedBrowser.newTab -> $tab")
        // This is the first tab opened in a fresh harness, so its id is expected to be tab-1.
        assertEquals("tab-1", tab.getString("tabId"))
    }
}
