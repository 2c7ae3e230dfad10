package com.alravel.notebook

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/**
 * Keeps every script evaluated in a WebView, where ShadowWebView keeps only the last, and whether
 * the view is paused now.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = ArrayList<String>()
    val callbacks = ArrayList<ValueCallback<String>?>()

    var paused = false

    @Implementation
    override fun onPause() {
        paused = true
        super.onPause()
    }

    @Implementation
    override fun onResume() {
        paused = false
        super.onResume()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        callbacks += callback
        super.evaluateJavascript(script, callback)
    }
}

fun recorder(view: WebView): RecordingWebView = Shadow.extract(view)

/**
 * Starts MainActivity and talks to its Capacitor bridge as the web layer does: messages go to the
 * bridge's "androidBridge" JavaScript interface, and replies and events are read back from the
 * window.Capacitor.fromNative(...) scripts the bridge evaluates in its WebView.
 */
class AppHarness {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val bridge = activity.bridge
    private val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    private var nextId = 0

    /** Posts a call and returns its callback id at once. */
    fun post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "call-${++nextId}"
        handler.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString()
        )
        return id
    }

    /** Posts a call and waits for its first reply: {success, data} or {success, error}. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
        await(post(plugin, method, options))

    fun resolve(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val reply = call(plugin, method, options)
        if (!reply.getBoolean("success")) fail("$plugin.$method rejected: ${reply.getJSONObject("error")}")
        return reply.optJSONObject("data") ?: JSONObject()
    }

    fun rejection(plugin: String, method: String, options: JSONObject = JSONObject()): String =
        rejectionOf(call(plugin, method, options))

    /** Adds a listener through the bridge; its events are the replies under the returned id. */
    fun listen(plugin: String, event: String): String =
        post(plugin, "addListener", JSONObject().put("eventName", event))

    fun replies(id: String): List<JSONObject> {
        shadowOf(Looper.getMainLooper()).idle()
        return recorder(bridge.webView).scripts
            .filter { it.startsWith(PREFIX) }
            .map { JSONObject(it.removePrefix(PREFIX).removeSuffix(")")) }
            .filter { it.optString("callbackId") == id }
    }

    fun events(listenerId: String): List<JSONObject> = replies(listenerId).map { it.getJSONObject("data") }

    fun await(id: String, timeoutMs: Long = 15_000): JSONObject {
        waitFor(timeoutMs) { replies(id).isNotEmpty() }
        return replies(id).first()
    }

    /** Runs the main looper until the condition holds. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting")
            Thread.sleep(5)
        }
    }

    companion object {
        const val PREFIX = "window.Capacitor.fromNative("
        fun rejectionOf(reply: JSONObject): String {
            if (reply.getBoolean("success")) fail("Expected a rejection, got $reply")
            return reply.getJSONObject("error").getString("message")
        }
    }
}
