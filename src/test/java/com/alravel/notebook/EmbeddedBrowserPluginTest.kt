/*
 * Drives the EmbeddedBrowser plugin through MainActivity's Capacitor bridge with AppHarness and
 * checks each job by the WebViews the plugin puts in the activity's content frame and by the
 * "state" events it sends. Every test gets a new activity, and the fields register the state
 * listener before any call, so state() always sees the latest event. The tests then act as the
 * page by calling the WebViewClient, WebChromeClient, download listener and JavaScript interfaces
 * the plugin installed, and read results from Robolectric's WebView shadows and from
 * RecordingWebView. Options are in CSS pixels, and the xhdpi qualifier makes density 2, so layout
 * sizes come out doubled.
 */
package com.alravel.notebook

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Each EmbeddedBrowser job through MainActivity's bridge. No page runs here, so the tests play the
 * page's part through the clients, listeners and interfaces the plugin set on each WebView.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class], qualifiers = "xhdpi")
class EmbeddedBrowserPluginTest {
    private val app = AppHarness()
    /**
     * The listener is added when the test class is built, so every state event from the first call
     * on is a reply under this id.
     */
    private val states = app.listen("EmbeddedBrowser", "state")
    /**
     * The plugin adds each tab's WebView and any full-screen view to this frame, so views() and
     * the full-screen test read its children.
     */
    private val frame = app.activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * The option pairs become one JSONObject; if a key repeats, toMap keeps the last value.
     */
    private fun resolve(method: String, vararg options: Pair<String, Any>) =
        app.resolve("EmbeddedBrowser", method, JSONObject(options.toMap()))
    private fun rejection(method: String, vararg options: Pair<String, Any>) =
        app.rejection("EmbeddedBrowser", method, JSONObject(options.toMap()))
    /**
     * The default bounds 10, 20, 300, 400 become margins 20 and 40 and a size of 600 by 800 pixels
     * at density 2, as the first test checks.
     */
    private fun show(url: String = "https://a.test/") =
        resolve("show", "url" to url, "x" to 10, "y" to 20, "width" to 300, "height" to 400)
    private fun newTab(url: String) = resolve("newTab", "url" to url).getString("tabId")

    /** The tabs' WebViews, in the order they joined the content frame. */
    private fun views() = (0 until frame.childCount).map { frame.getChildAt(it) }.filterIsInstance<WebView>()
    /**
     * last() throws if no state event has come yet, so the helpers that use it need at least one
     * call made first.
     */
    private fun state() = app.events(states).last()
    private fun tabs(): List<JSONObject> = state().getJSONArray("tabs").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun activeId() = state().getString("activeId")
    /**
     * Runs main-looper tasks that are due within one second of simulated time, so work the plugin
     * posted with a delay runs before the test reads the result.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun client(view: WebView) = shadowOf(view).webViewClient
    private fun chrome(view: WebView): WebChromeClient = shadowOf(view).webChromeClient
    /**
     * Hands the client a main-frame GET with a user gesture; the Boolean answer is true when the
     * plugin handled the address itself and false when the WebView should load it.
     */
    private fun click(view: WebView, url: String) = client(view).shouldOverrideUrlLoading(view, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun showSetBoundsAndHidePlaceThePane() {
        show()
        val view = views().single()
        val params = view.layoutParams as FrameLayout.LayoutParams
        // 300 by 400 at (10, 20) times density 2 gives 600 by 800 with margins 20 and 40.
        assertEquals(listOf(600, 800, 20, 40), listOf(params.width, params.height, params.leftMargin, params.topMargin))
        assertEquals("https://a.test/", shadowOf(view).lastLoadedUrl)
        assertEquals(View.VISIBLE, view.visibility)
        resolve("setBounds", "x" to 0, "y" to 0, "width" to 100, "height" to 50)
        // The new bounds 100 by 50 double to 200 by 100.
        assertEquals(200 to 100, view.layoutParams.width to view.layoutParams.height)
        resolve("hide")
        assertEquals(View.GONE, view.visibility)
        // Hiding also pauses the WebView, not just its visibility.
        assertTrue(recorder(view).paused)
        // A second show reuses the existing view instead of adding another, and makes it visible
        // again.
        show("https://ignored.test/")
        assertEquals(listOf(view), views())
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun newTabNumbersTabsAndStopsAtEight() {
        // Ids count up from tab-1, and the ninth newTab is refused with this message.
        assertEquals((1..8).map { "tab-$it" }, (1..8).map { newTab("https://$it.test/") })
        assertEquals("That is as many tabs as this pane will hold", rejection("newTab", "url" to "https://9.test/"))
    }

    @Test
    fun closeTabActivatesTheRightNeighbourElseTheLeft() {
        (1..3).forEach { newTab("https://$it.test/") }
        resolve("activateTab", "tabId" to "tab-2")
        // tab-2 is active and in the middle of three, so closing it activates its right neighbour,
        // tab-3.
        resolve("closeTab", "tabId" to "tab-2")
        assertEquals("tab-3", activeId())
        // tab-3 now has no right neighbour, so its left neighbour tab-1 becomes active.
        resolve("closeTab", "tabId" to "tab-3")
        assertEquals("tab-1", activeId())
        resolve("closeTab", "tabId" to "tab-1")
        // Closing the last tab leaves no active id and an empty tab list.
        assertEquals("" to 0, activeId() to tabs().size)
        assertEquals("A tabId is required", rejection("closeTab"))
    }

    @Test
    fun activateTabShowsOneTabAndPausesTheRest() {
        newTab("https://1.test/")
        newTab("https://2.test/")
        resolve("activateTab", "tabId" to "tab-1")
        // views() follows the order the tabs joined the frame, so first is tab-1 and second is
        // tab-2.
        val (first, second) = views()
        // Only the active tab is visible and running; every other tab is hidden and paused.
        assertEquals(View.VISIBLE to View.GONE, first.visibility to second.visibility)
        assertFalse(recorder(first).paused)
        assertTrue(recorder(second).paused)
    }

    @Test
    fun pageEventsAndRequestStateSendTheState() {
        newTab("https://1.test/")
        val view = views().single()
        // Starting a page marks the tab as loading and puts its progress back to 0.
        client(view).onPageStarted(view, "https://1.test/start", null)
        assertEquals(true to 0, tabs()[0].getBoolean("loading") to tabs()[0].getInt("progress"))
        val before = app.events(states).size
        for (progress in listOf(5, 10, 15, 18)) chrome(view).onProgressChanged(view, progress)
        // Of the four reports, only 10 and 18 produce state events, so not every progress change
        // sends the state.
        assertEquals(listOf(10, 18), app.events(states).drop(before).map { it.getJSONArray("tabs").getJSONObject(0).getInt("progress") })
        chrome(view).onReceivedTitle(view, "Start")
        shadowOf(view).pushEntryToHistory("https://1.test/")
        // Two history entries give the tab somewhere to go back to, so canGoBack reads true below.
        shadowOf(view).pushEntryToHistory("https://1.test/start")
        client(view).onPageFinished(view, "https://1.test/start")
        // requestState sends a fresh state event, which tabs() reads.
        resolve("requestState")
        val tab = tabs()[0]
        assertEquals("tab-1", activeId())
        // After onPageFinished the tab shows the finished address and the received title, is no
        // longer loading, and has progress 100.
        assertEquals(listOf<Any>("https://1.test/start", "Start", false, 100, true, false),
            listOf("url", "title", "loading", "progress", "canGoBack", "canGoForward").map { tab.get(it) })
    }

    @Test
    fun navigateLoadsTheGivenTabElseTheActiveOne() {
        // The url is checked first, so a missing url is reported even when there is no tab at all.
        assertEquals("A url is required", rejection("navigate"))
        assertEquals("There is no tab to navigate", rejection("navigate", "url" to "https://x.test/"))
        newTab("https://1.test/")
        newTab("https://2.test/")
        val (first, second) = views()
        resolve("navigate", "url" to "https://one.test/", "tabId" to "tab-1")
        // tab-9 does not exist, so the call falls back to the active tab, tab-2, the last one
        // opened.
        resolve("navigate", "url" to "https://two.test/", "tabId" to "tab-9")
        assertEquals("https://one.test/" to "https://two.test/", shadowOf(first).lastLoadedUrl to shadowOf(second).lastLoadedUrl)
    }

    @Test
    fun backForwardAndReloadActOnTheActiveTab() {
        newTab("https://1.test/")
        val view = shadowOf(views().single())
        view.pushEntryToHistory("https://1.test/")
        // Two history entries let goBack and then goForward move; the shadow counts each call.
        view.pushEntryToHistory("https://1.test/next")
        resolve("goBack")
        resolve("goForward")
        resolve("reload")
        // Each of the three calls reached the single active tab exactly once.
        assertEquals(listOf(1, 1, 1), listOf(view.goBackInvocations, view.goForwardInvocations, view.reloadInvocations))
    }

    @Test
    fun captureGivesAPngOfTheActiveTab() {
        // Capture needs the pane on screen, so it is refused before show.
        assertEquals("The browser pane is not on screen", rejection("capture"))
        show()
        // Lets the pane's layout pass run so the view has a measured size.
        settle()
        // Robolectric's WebView has no provider to take the frame its layout gives it, so the
        // test sets the measured size as that frame.
        views().single().apply { right = left + measuredWidth; bottom = top + measuredHeight }
        val shot = resolve("capture")
        // 600 by 800 pixels is the pane's 300 by 400 at density 2.
        assertEquals(600 to 800, shot.getInt("width") to shot.getInt("height"))
        val png = android.util.Base64.decode(shot.getString("dataUrl").removePrefix("data:image/png;base64,"), 0)
        // Bytes 1 to 3 of any PNG file spell "PNG", after the leading signature byte.
        assertEquals("PNG", String(png, 1, 3))
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(600 to 800, bitmap.width to bitmap.height)
    }

    @Test
    fun pasteImageAnswersWithThePagesRoute() {
        // A data URL that is not an image is refused before any script is sent to the page.
        assertEquals("That is not an image data URL.", rejection("pasteImage", "dataUrl" to "data:text/plain;base64,aGk="))
        newTab("https://1.test/")
        val view = recorder(views().single())
        // Each pair is the page's answer and what the reply must hold: "paste" and "upload"
        // resolve with that value as how, while the other two reject with a message ending in the
        // expected text.
        for ((answer, expected) in listOf("paste" to "paste", "upload" to "upload",
            "no-target:ce=0,fi=0" to "[no-target:ce=0,fi=0]", "ignored:ce=1,fi=0" to "That page refused the image. [ignored:ce=1,fi=0]")) {
            val id = app.post("EmbeddedBrowser", "pasteImage", JSONObject().put("dataUrl", "data:image/png;base64,iVBORw0KGgo="))
            // Waits until the plugin has evaluated its paste script (the one using DataTransfer)
            // and left a callback that is not yet answered.
            app.waitFor { view.scripts.size > 0 && view.scripts.last().contains("DataTransfer") && view.callbacks.last() != null }
            // evaluateJavascript hands back JSON-encoded results, so the answer is passed as a
            // quoted JSON string.
            view.callbacks.last()!!.onReceiveValue("\"$answer\"")
            // Clears the used callback so the next round's wait does not see it and answer it
            // twice.
            view.callbacks[view.callbacks.size - 1] = null
            val reply = app.await(id)
            if (reply.getBoolean("success")) assertEquals(expected, reply.getJSONObject("data").getString("how"))
            else assertTrue(AppHarness.rejectionOf(reply).endsWith(expected))
        }
    }

    @Test
    fun destroySavesTheSessionWithHistoryAndShowRestoresIt() {
        newTab("https://1.test/")
        newTab("https://2.test/")
        val (first, second) = views()
        chrome(first).onReceivedTitle(first, "One")
        shadowOf(second).pushEntryToHistory("https://2.test/")
        shadowOf(second).pushEntryToHistory("https://2.test/b")
        // destroy saves the session and removes every tab's WebView from the frame.
        resolve("destroy")
        assertTrue(views().isEmpty())
        // With a saved session, show restores it and does not load the address it was given.
        show("https://ignored.test/")
        // The first tab keeps its received title; the second had none.
        assertEquals(listOf("https://1.test/" to "One", "https://2.test/" to ""), tabs().map { it.getString("url") to it.getString("title") })
        // Restored tabs take new ids after tab-1 and tab-2, so they are tab-3 and tab-4, and the
        // tab that was active before destroy (the second) is active again.
        assertEquals("tab-4", activeId())
        val (restored1, restored2) = views()
        // The second tab comes back with its history, so it can go back.
        assertTrue(restored2.canGoBack())
        // The first restored tab, which is not active, has loaded nothing yet.
        assertEquals(null, shadowOf(restored1).lastLoadedUrl)
        resolve("navigate", "url" to "https://new.test/", "tabId" to "tab-3")
        resolve("activateTab", "tabId" to "tab-3")
        // Once navigated and then activated, the first restored view has loaded the new address.
        assertEquals("https://new.test/", shadowOf(restored1).lastLoadedUrl)
    }

    @Test
    fun popupsBecomeTabsAndWindowCloseClosesThem() {
        newTab("https://1.test/")
        val opener = views().single()
        // Builds the transport message a WebView gets when a page opens a window; if the plugin
        // accepts it, the transport must carry a view the plugin put in the frame.
        fun open(): Boolean {
            val transport = opener.WebViewTransport()
            // The arguments mean not a dialog, and opened by a user gesture.
            return chrome(opener).onCreateWindow(opener, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
                .also { if (it) assertTrue(transport.webView in views()) }
        }
        assertTrue(open())
        // An accepted popup becomes a new tab and is made active.
        assertEquals("tab-2", activeId())
        val popup = views()[1]
        // A page closing its own window closes its tab, leaving only the opener.
        chrome(popup).onCloseWindow(popup)
        assertEquals(listOf("tab-1"), tabs().map { it.getString("id") })
        // With tab-1 open, seven more popups reach the eight-tab limit, so the next one is
        // refused.
        repeat(7) { assertTrue(open()) }
        assertFalse(open())
    }

    @Test
    fun fullScreenViewCoversThePaneUntilHidden() {
        show()
        val view = views().single()
        val video = View(app.activity)
        var hidden = false
        // The full-screen view is added on top of the frame, as its last child.
        chrome(view).onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(video, frame.getChildAt(frame.childCount - 1))
        resolve("hide")
        // hide tells the page the full-screen view was hidden through its callback and takes the
        // view out of the frame.
        assertTrue(hidden)
        assertEquals(null, video.parent)
    }

    @Test
    fun aCrashedRendererIsReplacedInPlace() {
        show("https://1.test/")
        val dead = views().single()
        // Reports that the tab's renderer crashed.
        client(dead).onRenderProcessGone(dead, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        val fresh = views().single()
        assertNotSame(dead, fresh)
        assertTrue(shadowOf(dead).wasDestroyCalled())
        // The dead view is destroyed, and a new one takes its place and reloads the address the
        // tab had.
        assertEquals("https://1.test/", shadowOf(fresh).lastLoadedUrl)
        assertEquals(View.VISIBLE, fresh.visibility)
        // The tab keeps its id across the replacement.
        assertEquals(listOf("tab-1"), tabs().map { it.getString("id") })
    }

    @Test
    fun dataLinksOpenInTheViewerAndOtherSchemesLeaveTheApp() {
        show()
        val view = views().single()
        // A text data link is handled in place: it is percent-decoded, HTML-escaped and shown
        // inside a pre element.
        assertTrue(click(view, "data:text/plain,a%3Cb%3E%20%26%20c"))
        assertTrue(shadowOf(view).lastLoadDataWithBaseURL.data.contains("<pre>a&lt;b&gt; &amp; c</pre>"))
        // An image data link is shown as an img element with the same data URL.
        click(view, "data:image/png;base64,iVBORw0KGgo=")
        assertTrue(shadowOf(view).lastLoadDataWithBaseURL.data.contains("<img alt=\"File\" src=\"data:image/png;base64,iVBORw0KGgo=\">"))
        // A data type the viewer cannot show only produces a toast.
        click(view, "data:application/octet-stream;base64,AAEC")
        assertEquals("This browser cannot show that file.", ShadowToast.getTextOfLatestToast())
        // A scheme other than web ones is handed to the system as an ACTION_VIEW intent, and the
        // WebView does not load it.
        assertTrue(click(view, "mailto:someone@example.org"))
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "mailto:someone@example.org", intent.action to intent.dataString)
        // An https link returns false, so the WebView loads it itself.
        assertFalse(click(view, "https://b.test/"))
    }

    @Test
    fun downloadsOpenInTheViewerFetchedNativelyOrByThePage() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain").setBody("plain notes"))
        server.start()
        show()
        val page = views().single()
        val url = server.url("/notes.txt").toString()
        // The plugin fetches the file itself, so this cookie and the page's user agent must reach
        // the server, as the asserts below check.
        CookieManager.getInstance().setCookie(url, "session=abc")
        // The last argument, 11, is the length of the body "plain notes".
        shadowOf(page).downloadListener.onDownloadStart(url, page.settings.userAgentString, "", "text/plain", 11)
        // The fetched file opens in a new tab, so a second view appears.
        app.waitFor { views().size == 2 }
        val request = server.takeRequest()
        assertEquals("session=abc", request.getHeader("Cookie"))
        assertEquals(page.settings.userAgentString, request.getHeader("User-Agent"))
        assertTrue(shadowOf(views()[1]).lastLoadDataWithBaseURL.data.contains("<pre>plain notes</pre>"))
        // Past 25 MiB with no Content-Length: refused, as one with the length would be.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain")
            .setChunkedBody(Buffer().write(ByteArray(25 * 1024 * 1024 + 1) { 'a'.code.toByte() }), 1 shl 20))
        // The chunked body is sent in 1 MiB chunks, and the call passes no length, so the size
        // limit must be enforced while reading; no tab is added.
        shadowOf(page).downloadListener.onDownloadStart(url, "", "", "text/plain", 0)
        app.waitFor { ShadowToast.getTextOfLatestToast() == "Could not open that file here." }
        assertEquals(2, views().size)
        server.shutdown()

        // A blob address cannot be fetched natively, so the plugin evaluates a script in the page
        // that carries a one-time token.
        shadowOf(page).downloadListener.onDownloadStart("blob:https://a.test/1234", "", "", "text/plain", 0)
        val script = recorder(page).scripts.last()
        val token = Regex("var t = \"([^\"]+)\"").find(script)!!.groupValues[1]
        val bridge = shadowOf(page).getJavascriptInterface("__stupidonViewer")
        // Calls the interface's deliver method by reflection with the token and a data URL, as the
        // page's script would, and a third view opens showing that text.
        bridge.javaClass.getMethod("deliver", String::class.java, String::class.java).apply { isAccessible = true }
            .invoke(bridge, token, "data:text/plain;base64,YmxvYiB0ZXh0")
        app.waitFor { views().size == 3 }
        assertTrue(shadowOf(views()[2]).lastLoadDataWithBaseURL.data.contains("<pre>blob text</pre>"))
    }

    @Test
    fun activityPauseSavesTheSessionAndResumeWakesOnlyTheActiveTab() {
        newTab("https://1.test/")
        newTab("https://2.test/")
        val (first, second) = views()
        // Lets the plugin's delayed session save run, giving a saved list without history.
        settle()
        val prefs = app.activity.getSharedPreferences("embedded_browser", Context.MODE_PRIVATE)
        assertFalse(JSONArray(prefs.getString("tabs", "[]")).getJSONObject(1).has("history"))
        app.controller.pause()
        // Pausing the activity pauses every tab and saves the session again, this time with each
        // tab's history.
        assertTrue(recorder(first).paused && recorder(second).paused)
        assertTrue(JSONArray(prefs.getString("tabs", null)).getJSONObject(1).has("history"))
        app.controller.resume()
        assertTrue(recorder(first).paused)
        // Resuming wakes only the active tab, the second one.
        assertFalse(recorder(second).paused)
        resolve("hide")
        app.controller.pause().resume()
        // While the pane is hidden, resuming the activity leaves even the active tab paused.
        assertTrue(recorder(second).paused)
    }
}
