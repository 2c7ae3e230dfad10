/*
 * Overlays a set of WebView tabs on the activity's content frame, sized and placed over a
 * rectangle the web page reports in CSS pixels, and exposes them to the page as a Capacitor
 * plugin. Each plugin method posts its work to the UI thread, where all tab state (the tabs map,
 * activeId, bounds, isHidden) is read and changed. Every WebView comes from createWebView, whose
 * clients write page events into its Tab and then call emitState. emitState notifies the "state"
 * listener and schedules a debounced persistSession, which restoreSession reads back on the next
 * show. Downloads and data: links are fetched by scheme, then rendered by the in-app viewer as a
 * generated HTML page in a tab.
 */
package com.alravel.notebook

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcel
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native embedded browser pane: a set of WebView tabs overlaid on the app's
 * content frame.
 *
 * Tab model:
 *  - Each tab owns its own WebView child. Only the active tab is visible; the
 *    rest are GONE but stay attached so their page state survives switching.
 *  - Background tabs are paused, so they cannot keep playing off screen.
 *  - Tabs are capped at maxTabs; popups beyond the cap are denied.
 *  - Open tabs and their back/forward lists are saved and restored on the
 *    next show.
 *  - Images and text files open in an in-app viewer.
 */
@CapacitorPlugin(name = "EmbeddedBrowser")
class EmbeddedBrowserPlugin : Plugin() {

  /**
   * Per-tab record. view is a var because onRenderProcessGone swaps in a new WebView under the
   * same id, so code must reach the WebView through the tab rather than keep its own reference.
   */
  private class Tab(val id: String, var view: WebView) {
    var url: String = ""
    var title: String = ""
    var loading: Boolean = false
    /**
     * Starts at 100, so a tab that has not started loading reports as complete; onPageStarted
     * resets it to 0.
     */
    var progress: Int = 100
    /**
     * Last progress value sent through emitState, with -1 meaning none yet for this load. For
     * example, a first tick of 10 gives |10-(-1)| = 11, which is at least 8, so it is reported.
     */
    var reportedProgress: Int = -1
    // URL to load on first activation, and the saved back/forward list to
    // restore in its place.
    var pendingUrl: String? = null
    /**
     * Base64 of a marshalled Bundle from WebView.saveState. persistSession writes it back
     * unchanged for tabs that have not been activated yet.
     */
    var history: String? = null
  }

  /**
   * Checked by newTab, onCreateWindow, showViewer and restoreSession; attachTab itself does not
   * check it.
   */
  private val maxTabs = 8

  /**
   * Built on first use by fetchNative and shared by every native viewer download.
   */
  private val http by lazy {
    OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .build()
  }

  /**
   * Main-looper handler for the debounced save and the 20 s page-fetch timeouts, so both callbacks
   * run on the UI thread where the tab state lives.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * A single Runnable instance, so removeCallbacks can cancel a pending save; saves from here skip
   * history.
   */
  private val saveSessionSoon = Runnable { persistSession(false) }

  /**
   * Holds the session under the keys tabs (a JSON array), active (an index) and engine (a version
   * tag).
   */
  private val prefs by lazy {
    context.getSharedPreferences("embedded_browser", Context.MODE_PRIVATE)
  }

  /**
   * Insertion order is the tab order reported in state, and the left/right order closeTabById uses
   * to choose the next active tab.
   */
  private val tabs = LinkedHashMap<String, Tab>()
  /**
   * Id of the shown tab, or null when no tab is active. It stays set while the pane is hidden, so
   * show can bring the same tab back.
   */
  private var activeId: String? = null
  /**
   * Only ever increases, so ids are never reused during the plugin's life, even after tabs close
   * or destroyAll runs.
   */
  private var nextTabNumber = 1
  /**
   * True from the moment emitState schedules a save until persistSession runs. It lets destroyAll
   * and handleOnPause write out a pending save even when no tabs remain.
   */
  private var saveScheduled = false
  /**
   * Pane size and margins in content-frame pixels. It is null until show or setBounds runs, and
   * each tab receives its own copy.
   */
  private var bounds: FrameLayout.LayoutParams? = null
  /**
   * Set by hide and cleared by show and destroyAll. While true, activate keeps every tab GONE and
   * paused but still records activeId.
   */
  private var isHidden = false
  /**
   * Full-screen view the page asked for, held with its callback; only one is shown at a time.
   */
  private var customView: View? = null
  private var customViewCallback: WebChromeClient.CustomViewCallback? = null
  /**
   * In-page blob fetches waiting for an answer, keyed by a random token. Whichever of deliver or
   * the timeout removes the entry first invokes it, so each callback runs at most once.
   */
  private val pageFetches = HashMap<String, (String?) -> Unit>()

  /** Overlay parent: the activity's content frame layout. */
  private fun contentFrame(): ViewGroup? =
    activity?.window?.decorView?.findViewById(android.R.id.content)

  /**
   * Null when there is no active id or the id no longer maps to a tab.
   */
  private fun activeTab(): Tab? = activeId?.let { tabs[it] }

  /**
   * Converts the CSS-pixel rectangle to physical pixels relative to the frame. Example: at density
   * 2.75, x=10, y=20, width=300, height=400, with the page WebView 66 px below the frame top, this
   * gives margins 28 and 121 (55+66) and a size of 825×1100.
   */
  private fun toLayoutParams(x: Double, y: Double, width: Double, height: Double): FrameLayout.LayoutParams {
    val density = activity.resources.displayMetrics.density
    // x/y are page (CSS) coordinates of the host placeholder; shift them by the
    // page WebView's offset inside the content frame.
    val frame = contentFrame()
    val pageView = bridge?.webView
    var offsetX = 0
    var offsetY = 0
    // Without the frame or the bridge WebView the offset stays 0, and the pane is placed as if the
    // page WebView filled the frame.
    if (frame != null && pageView != null) {
      val contentOrigin = IntArray(2)
      val webViewOrigin = IntArray(2)
      frame.getLocationOnScreen(contentOrigin)
      pageView.getLocationOnScreen(webViewOrigin)
      offsetX = webViewOrigin[0] - contentOrigin[0]
      offsetY = webViewOrigin[1] - contentOrigin[1]
    }
    // maxOf(1, …) turns a zero or negative size into 1 px, so it never becomes 0 or one of the
    // negative MATCH_PARENT/WRAP_CONTENT sentinels. The default width of 0.0 therefore gives a 1
    // px pane.
    val params = FrameLayout.LayoutParams(
      maxOf(1, (width * density).roundToInt()),
      maxOf(1, (height * density).roundToInt()),
    )
    params.leftMargin = (x * density).roundToInt() + offsetX
    params.topMargin = (y * density).roundToInt() + offsetY
    return params
  }

  /**
   * Copies only size and margins, so every tab gets its own LayoutParams object instead of sharing
   * the bounds instance.
   */
  private fun copyOfBounds(): FrameLayout.LayoutParams? {
    val current = bounds ?: return null
    val copy = FrameLayout.LayoutParams(current.width, current.height)
    copy.leftMargin = current.leftMargin
    copy.topMargin = current.topMargin
    return copy
  }

  /**
   * Before any bounds exist, the elvis return leaves the tab's current 1×1 params in place.
   */
  private fun applyBounds(tab: Tab) {
    tab.view.layoutParams = copyOfBounds() ?: return
    tab.view.requestLayout()
    tab.view.invalidate()
  }

  // ── Tab lifecycle ─────────────────────────────────────────────────────────

  private fun createWebView(): WebView {
    // Every tab gets its WebView from here: new tabs, popups, restored tabs and renderer recovery.
    val web = WebView(activity)
    web.setBackgroundColor(Color.WHITE)
    // Full scripting, persistent storage, multi-window, zoom.
    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      loadWithOverviewMode = true
      useWideViewPort = true
      setSupportZoom(true)
      builtInZoomControls = true
      displayZoomControls = false
      setSupportMultipleWindows(true)
      javaScriptCanOpenWindowsAutomatically = false
      mediaPlaybackRequiresUserGesture = true
      // Images must always load here.
      loadsImagesAutomatically = true
      blockNetworkImage = false
      cacheMode = WebSettings.LOAD_DEFAULT
      offscreenPreRaster = true
      // Strip the "; wv" marker from the user agent.
      userAgentString = userAgentString?.replace("; wv", "")
    }
    // CookieManager is process-wide, so these settings and the stored cookies apply to every tab
    // and to the Cookie header fetchNative sends.
    CookieManager.getInstance().apply {
      setAcceptCookie(true)
      setAcceptThirdPartyCookies(web, true)
    }

    web.webViewClient = object : WebViewClient() {
      // Returning false lets the WebView load the URL itself; returning true means the URL was
      // handled here and the page stays put.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // The scheme is compared in lowercase; a null scheme falls through to the external intent.
        when (uri.scheme?.lowercase()) {
          "http", "https", "blob", "about" -> return false
          // A clicked data: link opens in the viewer rather than showing the
          // raw payload.
          "data" -> {
            // sameTab is true, so the viewer replaces the page in the tab where the link was
            // clicked.
            openInViewer(view, uri.toString(), label = "", sameTab = true, declaredType = null)
            return true
          }
        }
        // Deep links (mailto:, tel:, market:) hand off to other apps.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        // True is returned even when runCatching swallowed a failure, such as no app handling the
        // URI, so the page never navigates to a deep link.
        return true
      }

      // Resets the tab for the new load; reportedProgress goes back to -1 so this load's first
      // qualifying tick is reported.
      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        tabOf(view)?.let {
          it.url = url ?: it.url
          it.loading = true
          it.progress = 0
          it.reportedProgress = -1
          emitState()
        }
      }

      // For a view that is no longer in tabs, tabOf returns null, and only the cookie flush, the
      // script and the state event run.
      override fun onPageFinished(view: WebView, url: String?) {
        tabOf(view)?.let {
          it.url = url ?: it.url
          it.loading = false
          it.progress = 100
        }
        // Persist cookies so the logged-in session survives a restart.
        CookieManager.getInstance().flush()
        // Each navigation starts a new window object, so the script runs again on every page; its
        // window flag stops a second run on the same page from wrapping revokeObjectURL twice.
        view.evaluateJavascript(DELAY_REVOKE_SCRIPT, null)
        emitState()
      }

      // Inject early as well, before the page has finished loading.
      override fun onPageCommitVisible(view: WebView, url: String?) {
        view.evaluateJavascript(DELAY_REVOKE_SCRIPT, null)
      }

      // Keeps the tab's url in step with every history entry the WebView records, including ones
      // that do not start a new page load.
      override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        tabOf(view)?.let {
          it.url = url ?: it.url
          emitState()
        }
      }

      // Renderer death (chrome://crash, OOM): recreate the tab's WebView in
      // place and reload so one dead page never collapses the multi-tab pane.
      override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true marks the crash as handled by the app; true is returned even for a view
        // that belongs to no tab.
        val tab = tabOf(view) ?: return true
        val url = tab.url
        val wasActive = tab.id == activeId
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()

        // The new view is attached directly rather than through attachTab, so the tab keeps its
        // id, title and place in the tab order.
        val fresh = createWebView()
        tab.view = fresh
        tab.loading = false
        val parent = contentFrame()
        if (parent != null) {
          // Falls back to 1×1 until bounds exist, the same as attachTab.
          parent.addView(fresh, copyOfBounds() ?: FrameLayout.LayoutParams(1, 1))
        }
        fresh.visibility = if (wasActive && !isHidden) View.VISIBLE else View.GONE
        // Only the last known URL is reloaded, since the dead view's back/forward list is gone; a
        // tab with an empty url stays blank.
        if (url.isNotEmpty()) fresh.loadUrl(url)
        emitState()
        return true
      }
    }

    web.webChromeClient = object : WebChromeClient() {
      // Throttles state events. Example: after reporting 10, a tick of 15 (a difference of 5) is
      // skipped and a tick of 18 (a difference of 8) is reported.
      override fun onProgressChanged(view: WebView, newProgress: Int) {
        val tab = tabOf(view) ?: return
        tab.progress = newProgress
        tab.loading = newProgress < 100
        // Report every ~8% step and always at completion.
        if (newProgress >= 100 || abs(newProgress - tab.reportedProgress) >= 8) {
          tab.reportedProgress = newProgress
          emitState()
        }
      }

      override fun onReceivedTitle(view: WebView, title: String?) {
        tabOf(view)?.let {
          // A null title becomes empty, so the state JSON always carries a string.
          it.title = title ?: ""
          emitState()
        }
      }

      // window.open() / target=_blank: WebViewTransport hands the new window a
      // fresh WebView, which becomes a tab.
      override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
      ): Boolean {
        // Without a transport in the message, or with maxTabs tabs already open, returning false
        // refuses the new window.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        if (tabs.size >= maxTabs) return false

        val popup = createWebView()
        // The popup is registered in tabs before sendToTarget hands it to the page, so its first
        // callbacks already find a Tab.
        val tab = attachTab(popup)
        transport.webView = popup
        resultMsg.sendToTarget()
        activate(tab.id)
        return true
      }

      // window.close() from a page.
      override fun onCloseWindow(window: WebView) {
        // closeTabById also chooses the next active tab and destroys the view.
        tabOf(window)?.let { closeTabById(it.id) }
      }

      override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second full-screen request while one is showing is declined at once through its
        // callback.
        if (customView != null) {
          callback?.onCustomViewHidden()
          return
        }
        val parent = contentFrame()
        if (parent == null) {
          callback?.onCustomViewHidden()
          return
        }
        customView = view
        customViewCallback = callback
        view?.setBackgroundColor(Color.BLACK)
        // The view is added after the tabs, so it covers the whole content frame above them.
        parent.addView(
          view,
          FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
      }

      override fun onHideCustomView() {
        // hide or destroyAll may already have cleared customView, in which case this does nothing.
        val view = customView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
      }
    }

    // blob:/data: downloads and files the viewer can show open in the viewer;
    // anything else is handed to another app.
    web.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
      val label = URLUtil.guessFileName(url, contentDisposition, mimeType)
      // guessFileName supplies the label that viewerKind checks. For example, report.csv sent as
      // application/octet-stream still goes to the viewer as text.
      val scheme = Uri.parse(url).scheme?.lowercase()
      val routeToViewer = scheme == "blob" || scheme == "data" || viewerKind(mimeType, label) != null
      if (routeToViewer) {
        // sameTab is false, so the viewer opens in a new tab unless the source tab is blank or the
        // tab cap is reached.
        openInViewer(web, url, label, sameTab = false, declaredType = mimeType)
        return@setDownloadListener
      }
      runCatching {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
      }
    }

    // Bridge that delivers page-side blob fetches back to native code.
    web.addJavascriptInterface(ViewerBridge(), VIEWER_BRIDGE)

    // Let an AutofillService offer saved logins here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      web.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
    }

    return web
  }

  /**
   * Linear scan comparing references; it returns null for views that are no longer in tabs.
   */
  private fun tabOf(view: WebView): Tab? = tabs.values.find { it.view === view }

  /** Create a tab around [view] and attach it invisible to the content frame. */
  private fun attachTab(view: WebView): Tab {
    // Ids follow the counter, as in tab-1 and tab-2; closing tab-2 does not free that id.
    val tab = Tab("tab-${nextTabNumber++}", view)
    tabs[tab.id] = tab
    // Without a content frame the tab is still recorded in tabs, but its view is not attached to
    // anything.
    contentFrame()?.addView(view, copyOfBounds() ?: FrameLayout.LayoutParams(1, 1))
    // Stays GONE until the caller runs activate for this tab.
    view.visibility = View.GONE
    return tab
  }

  /** Show [id] and pause every other tab. Background tabs never resume. */
  private fun activate(id: String) {
    // An unknown id is ignored and no state event is sent.
    if (!tabs.containsKey(id)) return
    activeId = id
    for ((tabId, tab) in tabs) {
      // While the pane is hidden, even the active tab stays GONE and paused.
      val visible = tabId == id && !isHidden
      tab.view.visibility = if (visible) View.VISIBLE else View.GONE
      if (visible) {
        applyBounds(tab)
        tab.view.onResume()
        // A restored tab loads its page only when it is first shown, and only after onResume.
        loadPending(tab)
      } else {
        tab.view.onPause()
      }
    }
    emitState()
  }

  private fun closeTabById(id: String): Boolean {
    if (!tabs.containsKey(id)) return false

    // The order is taken before removal so the closed tab's neighbours can still be found by
    // position. Example: with [tab-1, tab-2, tab-3], closing the active tab-2 picks tab-3, and
    // closing the active tab-3 picks tab-2.
    val order = tabs.keys.toList()
    val index = order.indexOf(id)
    val wasActive = id == activeId

    val tab = tabs.remove(id) ?: return false

    (tab.view.parent as? ViewGroup)?.removeView(tab.view)
    tab.view.stopLoading()
    tab.view.webChromeClient = null
    tab.view.destroy()

    if (wasActive) {
      // Prefer the next tab to the right, then the one to the left, then
      // anything left.
      val next = order.getOrNull(index + 1)?.takeIf { tabs.containsKey(it) }
        ?: order.getOrNull(index - 1)?.takeIf { tabs.containsKey(it) }
        ?: tabs.keys.firstOrNull()
      // Closing a tab that is not active leaves activeId unchanged; closing the last tab sets it
      // to null.
      activeId = next
    }
    // activate sends the state event itself; with no tab left, emitState still runs so listeners
    // see the empty list.
    activeId?.let { activate(it) } ?: emitState()
    return true
  }

  /**
   * Sends every tab in map order with the active id, using "" when there is none; canGoBack and
   * canGoForward are read live from each WebView.
   */
  private fun emitState() {
    val tabList = JSArray()
    for (tab in tabs.values) {
      tabList.put(
        JSObject()
          .put("id", tab.id)
          .put("url", tab.url)
          .put("title", tab.title)
          .put("loading", tab.loading)
          .put("progress", tab.progress)
          .put("canGoBack", tab.view.canGoBack())
          .put("canGoForward", tab.view.canGoForward()),
      )
    }
    notifyListeners(
      "state",
      JSObject()
        .put("activeId", activeId ?: "")
        .put("tabs", tabList),
    )
    // Keep the persisted session fresh; debounced so a burst of tab events
    // writes once.
    mainHandler.removeCallbacks(saveSessionSoon)
    // Each call replaces the pending save. For example, events at 0, 300 and 700 ms lead to a
    // single write at 1500 ms.
    mainHandler.postDelayed(saveSessionSoon, 800)
    saveScheduled = true
  }

  // ── Session persistence ───────────────────────────────────────────────────

  /**
   * Write the open tabs to preferences. [withHistory] also serializes each
   * tab's back/forward list from its live WebView.
   */
  private fun persistSession(withHistory: Boolean) {
    // Runs either directly or from the debounce; in both cases this write covers any pending save,
    // so the save is cancelled.
    mainHandler.removeCallbacks(saveSessionSoon)
    saveScheduled = false
    val windows = JSONArray()
    var activeIndex = 0
    for (tab in tabs.values) {
      if (!isRestorable(tab.url)) continue
      // A tab still waiting on its pendingUrl has no live history, so its restored history string
      // is written back as it is.
      if (withHistory && tab.pendingUrl == null) {
        tab.history = encodeHistory(tab.view)
      }
      if (tab.id == activeId) activeIndex = windows.length()
      val entry = JSONObject().put("url", tab.url).put("title", tab.title)
      tab.history?.let { entry.put("history", it) }
      windows.put(entry)
    }
    prefs.edit()
      .putString("tabs", windows.toString())
      .putInt("active", activeIndex)
      // Back/forward snapshots are version-tagged; a WebView engine upgrade
      // invalidates them, so restore falls back to a plain URL reload.
      .putString("engine", webViewVersion())
      .apply()
  }

  /**
   * Recreate last session's tabs. Each tab loads its URL, or restores its
   * saved back/forward list, only when it is first activated.
   */
  private fun restoreSession(): Boolean {
    // The return inside the inline runCatching exits restoreSession itself when the key is
    // missing; malformed JSON gives null and also returns false.
    val windows = runCatching {
      JSONArray(prefs.getString("tabs", null) ?: return false)
    }.getOrNull() ?: return false
    // When the engine tag differs, saved histories are ignored and tabs reload from their URL.
    val sameEngine = prefs.getString("engine", null) == webViewVersion()

    val restored = ArrayList<Tab>()
    // At most maxTabs saved entries are read; entries that are not objects or not http(s) are
    // skipped and create no tab.
    for (i in 0 until windows.length().coerceAtMost(maxTabs)) {
      val entry = windows.optJSONObject(i) ?: continue
      val url = entry.optString("url")
      if (!isRestorable(url)) continue
      val tab = attachTab(createWebView())
      tab.url = url
      tab.title = entry.optString("title")
      // url and title are set now, so the state list shows them before the tab has loaded
      // anything.
      tab.pendingUrl = url
      if (sameEngine) {
        tab.history = entry.optString("history").ifEmpty { null }
      }
      restored += tab
    }
    if (restored.isEmpty()) return false

    // The saved index counts stored entries, but skipped entries shift positions; an index that is
    // out of range falls back to the first tab. Example: active 5 with 3 restored tabs picks the
    // first.
    val active = restored.getOrNull(prefs.getInt("active", 0)) ?: restored.first()
    // Only this tab loads now; the others wait for their own activation.
    activate(active.id)
    return true
  }

  /** Load a restored tab's pending URL on first activation. */
  private fun loadPending(tab: Tab) {
    // pendingUrl is cleared first, so this runs only once per tab.
    val url = tab.pendingUrl ?: return
    tab.pendingUrl = null
    val model = tab.history?.let(::decodeHistory)
    // A null result or an exception from restoreState counts as failure, and the plain URL is
    // loaded instead.
    val restored = model != null && runCatching { tab.view.restoreState(model) }.getOrNull() != null
    if (!restored) tab.view.loadUrl(url)
  }

  /** Only plain web pages are worth restoring — never file:// or about: etc. */
  private fun isRestorable(url: String): Boolean =
    url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true)

  /**
   * Returns null when saveState produced nothing, when any step throws, or when the marshalled
   * bundle is over 524,288 bytes (512 KiB); such history is simply not saved.
   */
  private fun encodeHistory(view: WebView): String? = runCatching {
    val bundle = Bundle()
    // This return leaves encodeHistory through the inline runCatching.
    if (view.saveState(bundle) == null) return null
    val parcel = Parcel.obtain()
    try {
      bundle.writeToParcel(parcel, 0)
      val bytes = parcel.marshall()
      if (bytes.size > 512 * 1024) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
    } finally {
      // Recycled whether or not marshalling succeeded.
      parcel.recycle()
    }
  }.getOrNull()

  /**
   * Reverses encodeHistory; setDataPosition(0) rewinds after unmarshall so createFromParcel reads
   * from the start. Any error gives null.
   */
  private fun decodeHistory(encoded: String) = runCatching {
    val bytes = Base64.decode(encoded, Base64.NO_WRAP)
    val parcel = Parcel.obtain()
    try {
      parcel.unmarshall(bytes, 0, bytes.size)
      parcel.setDataPosition(0)
      Bundle.CREATOR.createFromParcel(parcel)
    } finally {
      parcel.recycle()
    }
  }.getOrNull()

  /**
   * Combines the SDK level with the WebView package name and version. Below API 26 the package
   * part reads null/null, as in 24/null/null.
   */
  private fun webViewVersion(): String {
    val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WebView.getCurrentWebViewPackage()
    } else {
      null
    }
    return "${Build.VERSION.SDK_INT}/${info?.packageName}/${info?.versionName}"
  }

  // ── In-app viewer for images and text ─────────────────────────────────────

  /** Open [url] in an in-app viewer page, fetching its bytes by scheme. */
  private fun openInViewer(source: WebView, url: String, label: String, sameTab: Boolean, declaredType: String?) {
    // Completion shared by every fetch route. It runs on the UI thread, because fetchNative and
    // deliver both post there, and either shows a toast or renders the viewer.
    val done: (String?) -> Unit = { dataUrl ->
      val parsed = dataUrl?.let { decodeDataUrl(it) }
      if (parsed == null) {
        toast("Could not open that file here.")
      } else {
        val (declaredMime, bytes) = parsed
        // An empty or generic MIME type falls back to the declared type. Example: "data:;base64,…"
        // with declaredType image/png is treated as image/png.
        val mime = if (declaredMime.isEmpty() || declaredMime == "application/octet-stream") {
          declaredType ?: ""
        } else {
          declaredMime
        }
        var kind = viewerKind(mime, label)
        // When neither the MIME type nor the label names a kind, the bytes decide.
        if (kind == null) kind = sniffKind(bytes)
        if (kind == null) {
          toast("This browser cannot show ${if (label.isEmpty()) "that file" else label}.")
        } else {
          showViewer(source, sameTab, viewerHtml(kind, bytes, label))
        }
      }
    }
    // blob: URLs can only be read inside a page; data: URLs are decoded
    // directly; plain http(s) URLs are fetched natively.
    when (Uri.parse(url).scheme?.lowercase()) {
      "blob" -> fetchBlob(source, url, done)
      "data" -> done(url)
      "https", "http" -> fetchNative(url, source.settings.userAgentString, done)
      else -> done(null)
    }
  }

  /**
   * Fetch a blob: URL, trying the source page first and then each other tab
   * on the blob's origin in turn, since only the page that minted a blob URL
   * can read it.
   */
  private fun fetchBlob(source: WebView, url: String, done: (String?) -> Unit) {
    val origin = runCatching {
      Uri.parse(url.removePrefix("blob:")).let { uri -> "${uri.scheme}://${uri.authority}" }
    }.getOrNull()
    val targets = ArrayList<WebView>()
    // The source page is always tried first.
    targets += source
    // Skip tabs still waiting to load their restored page.
    if (origin != null) {
      // Matching tabs follow in tab order; with a null origin, only the source is tried.
      tabs.values.mapNotNullTo(targets) { tab ->
        tab.view.takeIf { it !== source && tab.pendingUrl == null && tab.url.startsWith("$origin/") }
      }
    }
    // Tries the targets one at a time, moving on whenever a result is null; done gets null only
    // after every target has failed.
    fun tryNext(index: Int) {
      if (index >= targets.size) {
        done(null)
        return
      }
      fetchInPage(targets[index], url) { result ->
        if (result != null) done(result) else tryNext(index + 1)
      }
    }
    tryNext(0)
  }

  /**
   * Ask [view]'s page to fetch() [url] and hand back a data: URL, or null if
   * the fetch fails or no answer arrives within 20 s.
   */
  private fun fetchInPage(view: WebView, url: String, done: (String?) -> Unit) {
    // The random token pairs the page's reply with this callback; JSONObject.quote embeds the
    // token and the URL as JavaScript string literals.
    val token = UUID.randomUUID().toString()
    pageFetches[token] = done
    // Give up if the page never answers.
    mainHandler.postDelayed({ pageFetches.remove(token)?.invoke(null) }, 20000)
    // The page reports failure as "", which deliver turns into null.
    view.evaluateJavascript(
      """
      (function () {
        var t = ${JSONObject.quote(token)};
        function done(v) { try { $VIEWER_BRIDGE.deliver(t, v || ""); } catch (e) {} }
        fetch(${JSONObject.quote(url)}).then(function (r) { return r.blob(); }).then(function (b) {
          var fr = new FileReader();
          fr.onload = function () { done(fr.result); };
          fr.onerror = function () { done(""); };
          fr.readAsDataURL(b);
        }).catch(function () { done(""); });
      })();
      """.trimIndent(),
      null,
    )
  }

  /**
   * Download a plain http(s) URL natively, returning a data: URL or null.
   * The page's cookies and user agent are sent along so signed-in downloads
   * still authenticate.
   */
  private fun fetchNative(url: String, userAgent: String?, done: (String?) -> Unit) {
    // Cookies come from the shared CookieManager for this URL; a null user agent or no cookies
    // leave that header out.
    val request = Request.Builder()
      .url(url)
      .apply {
        if (userAgent != null) header("User-Agent", userAgent)
        CookieManager.getInstance().getCookie(url)?.let { header("Cookie", it) }
      }
      .build()
    http.newCall(request).enqueue(object : Callback {
      // OkHttp calls back on its own threads, so both outcomes move to the UI thread before done
      // runs.
      override fun onFailure(call: Call, e: IOException) = activity.runOnUiThread { done(null) }
      override fun onResponse(call: Call, response: Response) {
        val dataUrl = response.use { resp ->
          val body = resp.body
          // contentLength is -1 when the size is unknown, which passes this check, so at most a
          // little past the limit is read and the size is checked again.
          if (!resp.isSuccessful || body == null || body.contentLength() > MAX_VIEWER_BYTES) null
          else {
            val bytes = body.source().apply { request(MAX_VIEWER_BYTES + 1) }.buffer.readByteArray()
            if (bytes.size > MAX_VIEWER_BYTES) null
            else {
              // Content-Type parameters such as charset are dropped; with no type the result is
              // "data:;base64,…", and openInViewer then falls back to the declared type.
              val mime = body.contentType()?.let { "${it.type}/${it.subtype}" }
              "data:${mime ?: ""};base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            }
          }
        }
        activity.runOnUiThread { done(dataUrl) }
      }
    })
  }

  private fun showViewer(source: WebView, sameTab: Boolean, html: String) {
    // Reuse the source tab when asked to or when it is blank; otherwise open a
    // new tab if there is room.
    var dest = tabOf(source)
    // Example: a clicked data: link (sameTab true) renders in the same tab, while a download from
    // an https page opens a new tab; at maxTabs, dest stays the source tab.
    val reuse = sameTab || (dest != null && dest.pendingUrl == null && (dest.url.isEmpty() || dest.url == "about:blank"))
    if (!reuse && tabs.size < maxTabs) {
      dest = attachTab(createWebView())
    }
    // dest is null only when the source view is not a tab, and then nothing is shown.
    dest?.let {
      it.view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
      activate(it.id)
    }
  }

  private fun toast(message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
  }

  // ── Capacitor methods ─────────────────────────────────────────────────────

  @PluginMethod
  fun show(call: PluginCall) {
    // Missing numbers default to 0, which gives a 1×1 pane at the page WebView's origin.
    val url = call.getString("url") ?: ""
    val x = call.getDouble("x") ?: 0.0
    val y = call.getDouble("y") ?: 0.0
    val width = call.getDouble("width") ?: 0.0
    val height = call.getDouble("height") ?: 0.0

    activity.runOnUiThread {
      val parent = contentFrame()
      if (parent == null) {
        call.reject("No content view to attach the browser to")
        return@runOnUiThread
      }
      // bounds is set before any tab is created, so attachTab's copyOfBounds already uses it.
      bounds = toLayoutParams(x, y, width, height)
      isHidden = false

      // The url argument is used only for a fresh tab; it is ignored when a session is restored or
      // tabs already exist.
      if (tabs.isEmpty()) {
        // No tabs yet: restore last session's tabs, or start a fresh one.
        if (!restoreSession()) {
          val tab = attachTab(createWebView())
          tab.url = url
          if (url.isNotEmpty()) tab.view.loadUrl(url)
          activate(tab.id)
        }
      } else {
        // Shows the current active tab again, or the first tab if none is active.
        activeId?.let { activate(it) } ?: activate(tabs.keys.first())
      }
      call.resolve()
    }
  }

  @PluginMethod
  fun setBounds(call: PluginCall) {
    val x = call.getDouble("x") ?: 0.0
    val y = call.getDouble("y") ?: 0.0
    val width = call.getDouble("width") ?: 0.0
    val height = call.getDouble("height") ?: 0.0
    activity.runOnUiThread {
      bounds = toLayoutParams(x, y, width, height)
      // Hidden tabs are resized too, although activate also reapplies bounds when it shows a tab.
      for (tab in tabs.values) applyBounds(tab)
      call.resolve()
    }
  }

  @PluginMethod
  fun hide(call: PluginCall) {
    activity.runOnUiThread {
      isHidden = true
      // Takes down a full-screen view in the same way onHideCustomView does.
      customView?.let { (it.parent as? ViewGroup)?.removeView(it) }
      if (customView != null) customViewCallback?.onCustomViewHidden()
      customView = null
      customViewCallback = null
      // Tabs stay mounted (state preserved) but every one is paused, so a
      // backgrounded page can never keep playing off-screen.
      for (tab in tabs.values) {
        // activeId is left as it is, so show brings back the same tab.
        tab.view.visibility = View.GONE
        tab.view.onPause()
      }
      call.resolve()
    }
  }

  @PluginMethod
  fun newTab(call: PluginCall) {
    val url = call.getString("url") ?: ""
    activity.runOnUiThread {
      val parent = contentFrame()
      if (parent == null) {
        call.reject("No content view to attach the browser to")
        return@runOnUiThread
      }
      // Unlike onCreateWindow, which refuses quietly, this rejects the call.
      if (tabs.size >= maxTabs) {
        call.reject("That is as many tabs as this pane will hold")
        return@runOnUiThread
      }
      val tab = attachTab(createWebView())
      tab.url = url
      if (url.isNotEmpty()) tab.view.loadUrl(url)
      activate(tab.id)
      call.resolve(JSObject().put("tabId", tab.id))
    }
  }

  @PluginMethod
  fun closeTab(call: PluginCall) {
    val id = call.getString("tabId")
    // The check runs before the hop to the UI thread; an id that matches no tab still resolves.
    if (id.isNullOrEmpty()) {
      call.reject("A tabId is required")
      return
    }
    activity.runOnUiThread {
      closeTabById(id)
      call.resolve()
    }
  }

  @PluginMethod
  fun activateTab(call: PluginCall) {
    val id = call.getString("tabId")
    if (id.isNullOrEmpty()) {
      call.reject("A tabId is required")
      return
    }
    activity.runOnUiThread {
      // An unknown id is ignored by activate, and the call still resolves.
      activate(id)
      call.resolve()
    }
  }

  @PluginMethod
  fun requestState(call: PluginCall) {
    activity.runOnUiThread {
      emitState()
      call.resolve()
    }
  }

  @PluginMethod
  fun navigate(call: PluginCall) {
    val url = call.getString("url")
    if (url.isNullOrEmpty()) {
      call.reject("A url is required")
      return
    }
    val tabId = call.getString("tabId")
    activity.runOnUiThread {
      // A tabId that matches no tab falls back to the active tab instead of rejecting.
      val tab = tabId?.let { tabs[it] } ?: activeTab()
      if (tab == null) {
        call.reject("There is no tab to navigate")
        return@runOnUiThread
      }
      tab.url = url
      // A tab still waiting on a pendingUrl takes its saved page or history first, so its first
      // activation does not load that page over this one.
      loadPending(tab)
      tab.view.loadUrl(url)
      call.resolve()
    }
  }

  @PluginMethod
  fun goBack(call: PluginCall) {
    activity.runOnUiThread {
      // Acts only on the active tab; with no tab or no history, the call resolves without doing
      // anything.
      activeTab()?.let { if (it.view.canGoBack()) it.view.goBack() }
      call.resolve()
    }
  }

  @PluginMethod
  fun goForward(call: PluginCall) {
    activity.runOnUiThread {
      activeTab()?.let { if (it.view.canGoForward()) it.view.goForward() }
      call.resolve()
    }
  }

  @PluginMethod
  fun reload(call: PluginCall) {
    activity.runOnUiThread {
      activeTab()?.view?.reload()
      call.resolve()
    }
  }

  @PluginMethod
  fun capture(call: PluginCall) {
    activity.runOnUiThread {
      val view = activeTab()?.view
      // A view with no size, such as one never laid out, cannot be drawn to a bitmap.
      if (view == null || view.width <= 0 || view.height <= 0) {
        call.reject("The browser pane is not on screen")
        return@runOnUiThread
      }
      runCatching {
        // Captures at the view's full pixel size with 4 bytes per pixel; for example, 1080×1600
        // takes about 6.9 MB before PNG compression.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Paint white first so a transparent page does not capture as transparent.
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The PNG bytes are already in out, so the bitmap is freed before the Base64 step.
        bitmap.recycle()
        val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        JSObject()
          .put("dataUrl", "data:image/png;base64,$b64")
          .put("width", view.width)
          .put("height", view.height)
      }.onSuccess { call.resolve(it) }
        .onFailure { call.reject(it.message ?: "Could not capture the browser pane") }
    }
  }

  /**
   * Paste an image into the page's composer: synthesize a ClipboardEvent
   * carrying a real File on the page's editable element, with drag/drop and
   * file-input fallbacks for composers that ignore synthetic paste.
   */
  @PluginMethod
  fun pasteImage(call: PluginCall) {
    val dataUrl = call.getString("dataUrl") ?: ""
    val match = Regex("^data:(image/[a-zA-Z0-9+.-]+);base64,(.*)$", RegexOption.DOT_MATCHES_ALL).find(dataUrl)
    if (match == null) {
      call.reject("That is not an image data URL.")
      return
    }
    val mimeType = match.groupValues[1]
    val base64 = match.groupValues[2]
    val fileName = call.getString("fileName") ?: "notebook-selection.png"

    activity.runOnUiThread {
      val view = activeTab()?.view
      if (view == null) {
        call.reject("Open the browser pane first, then try again.")
        return@runOnUiThread
      }
      // The callback receives the value the script returns.
      view.evaluateJavascript(injectionScript(base64, mimeType, fileName)) { raw ->
        // evaluateJavascript hands back the script's last value, JSON-encoded.
        val result = (raw ?: "").trim().trim('"')
        // paste, drop and upload resolve with how set to that route; no-target and ignored carry
        // the page's ce/fi counts; anything else, including error: messages, becomes the rejection
        // text.
        when {
          result == "paste" || result == "drop" || result == "upload" ->
            call.resolve(JSObject().put("pasted", true).put("how", result))
          // Include the page's diagnostic so the failure says what was found.
          result.startsWith("no-target") ->
            call.reject("Could not find a message box on that page — tap it first, then try again. [$result]")
          result.startsWith("ignored") ->
            call.reject("That page refused the image. [$result]")
          else ->
            call.reject(result.ifEmpty { "The page did not accept the image." })
        }
      }
    }
  }

  // Builds the page-side script. It picks the focused editable when it is on
  // screen, otherwise the lowest visible editable, then tries a synthetic
  // paste, a drag/drop, and finally an image file input. Returns the route
  // that landed, or a diagnostic when none did.
  private fun injectionScript(base64: String, mimeType: String, fileName: String) =
    """
        (function () {
          try {
            var bin = atob(${JSONObject.quote(base64)});
            var bytes = new Uint8Array(bin.length);
            for (var i = 0; i < bin.length; i++) bytes[i] = bin.charCodeAt(i);
            var file = new File([bytes], ${JSONObject.quote(fileName)}, { type: ${JSONObject.quote(mimeType)} });

            var dt = new DataTransfer();
            dt.items.add(file);

            function onScreen(el) {
              if (!el) return false;
              var r = el.getBoundingClientRect();
              return r.width > 40 && r.height > 8;
            }
            function editable(el) {
              return !!el && (el.isContentEditable || el.tagName === "TEXTAREA");
            }

            // ── Pick the composer ──
            // The pane has not been touched since the user was in the notebook, so the focused
            // element is only a hint and is usually <body>. Everything else is shape: a chat
            // composer is an editable box that is on screen and sits at the bottom of the page.
            // Picking the *first* contenteditable in DOM order — which this used to do — finds
            // whatever hidden or decorative editable a site happens to render first instead.
            var target = null;
            if (editable(document.activeElement) && onScreen(document.activeElement)) {
              target = document.activeElement;
            } else {
              var all = document.querySelectorAll(
                '[contenteditable="true"], [contenteditable=""], textarea'
              );
              var open = [];
              for (var j = 0; j < all.length; j++) if (onScreen(all[j])) open.push(all[j]);
              // Lowest on screen wins. Every one of these products puts its input at the bottom,
              // and anything else editable on the page (a title, a rename field) sits above it.
              for (var k = 0; k < open.length; k++) {
                if (!target || open[k].getBoundingClientRect().bottom
                             > target.getBoundingClientRect().bottom) {
                  target = open[k];
                }
              }
            }

            var fileInputs = document.querySelectorAll('input[type="file"]');
            var diag = "ce=" + document.querySelectorAll('[contenteditable="true"]').length
                     + ",fi=" + fileInputs.length;

            if (target) {
              try { target.focus(); } catch (e) {}
              // A rich-text editor keeps its own idea of where the caret is, and a paste with no
              // selection to insert at is dropped before its handler ever sees the file. Focus
              // alone does not create one when the focus came from script rather than a tap.
              if (target.isContentEditable) {
                try {
                  var sel = window.getSelection();
                  var range = document.createRange();
                  range.selectNodeContents(target);
                  range.collapse(false);
                  sel.removeAllRanges();
                  sel.addRange(range);
                } catch (e) {}
              }

              var pasteEvent = new ClipboardEvent("paste", {
                bubbles: true, cancelable: true, clipboardData: dt
              });
              // Some builds drop clipboardData from the init dictionary, leaving it null on the
              // event the page receives — which reads as an empty paste rather than as an error.
              if (!pasteEvent.clipboardData) {
                try { Object.defineProperty(pasteEvent, "clipboardData", { value: dt }); } catch (e) {}
              }
              if (!target.dispatchEvent(pasteEvent)) return "paste";

              function drag(type) {
                return new DragEvent(type, { bubbles: true, cancelable: true, dataTransfer: dt });
              }
              // dragenter/dragover first: a dropzone that tracks its own hover state ignores a
              // drop it never saw arrive.
              target.dispatchEvent(drag("dragenter"));
              target.dispatchEvent(drag("dragover"));
              if (!target.dispatchEvent(drag("drop"))) return "drop";
            }

            // ── Last resort: the upload control itself ──
            // Both event routes depend on the site's editor accepting a synthetic event. This
            // one does not: setting `files` and firing `change` is indistinguishable from the
            // user having picked the image out of the file chooser, so it works on a composer
            // that ignores paste entirely. It is last because it uploads as an attachment
            // rather than inlining at the caret, which is the less nice of the two results.
            for (var m = 0; m < fileInputs.length; m++) {
              var input = fileInputs[m];
              var accept = (input.accept || "").toLowerCase();
              if (accept && accept.indexOf("image") === -1 && accept.indexOf("*") === -1) continue;
              try {
                input.files = dt.files;
                input.dispatchEvent(new Event("input", { bubbles: true }));
                input.dispatchEvent(new Event("change", { bubbles: true }));
                return "upload";
              } catch (e) {}
            }

            return (target ? "ignored:" : "no-target:") + diag;
          } catch (e) {
            return "error: " + ((e && e.message) || e);
          }
        })();
    """.trimIndent()

  /**
   * Tears down every tab but leaves the plugin usable; a later show starts again from the saved
   * session.
   */
  @PluginMethod
  fun destroy(call: PluginCall) {
    activity.runOnUiThread {
      destroyAll()
      call.resolve()
    }
  }

  private fun destroyAll() {
    // The session is saved with history while the WebViews still exist. saveScheduled also forces
    // a write when no tabs remain, so closing the last tab stores an empty list.
    if (tabs.isNotEmpty() || saveScheduled) persistSession(true)
    // Deliveries or timeouts that are still pending then find no callback and do nothing.
    pageFetches.clear()
    customView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    customView = null
    customViewCallback = null
    for (tab in tabs.values) {
      (tab.view.parent as? ViewGroup)?.removeView(tab.view)
      tab.view.stopLoading()
      tab.view.webChromeClient = null
      tab.view.loadUrl("about:blank")
      tab.view.destroy()
    }
    // nextTabNumber is not reset, so new ids continue counting from before.
    tabs.clear()
    activeId = null
    isHidden = false
  }

  /**
   * Pauses every tab, flushes cookies and saves the session with history while the activity is in
   * the background.
   */
  override fun handleOnPause() {
    super.handleOnPause()
    activity.runOnUiThread {
      for (tab in tabs.values) tab.view.onPause()
      CookieManager.getInstance().flush()
      if (tabs.isNotEmpty() || saveScheduled) persistSession(true)
    }
  }

  override fun handleOnResume() {
    super.handleOnResume()
    activity.runOnUiThread {
      // Only the active tab resumes, and only when the pane is not hidden; background tabs stay
      // paused as activate left them.
      if (!isHidden) activeTab()?.view?.onResume()
    }
  }

  override fun handleOnDestroy() {
    activity.runOnUiThread { destroyAll() }
    super.handleOnDestroy()
  }

  private companion object {
    /** Largest download fetchNative hands to the viewer. */
    const val MAX_VIEWER_BYTES = 25L * 1024 * 1024
    /**
     * Name of the JavaScript global that ViewerBridge is registered under; the fetch script calls
     * deliver through it.
     */
    const val VIEWER_BRIDGE = "__stupidonViewer"

    /** Map a MIME type or file extension to an in-app viewer kind, or null. */
    fun viewerKind(mimeType: String?, label: String): String? {
      // Parameters after ';' are dropped, so "text/plain; charset=utf-8" gives the base text/plain
      // and the kind text.
      val mime = (mimeType ?: "").lowercase()
      val base = mime.substringBefore(';').trim()
      // The extension is the text after the last dot, or "" when there is no dot; "notes.MD" gives
      // md.
      val ext = label.substringAfterLast('.', "").lowercase()

      // Image is chosen over text when both match. For example, application/json with the label
      // a.png is treated as image.
      val isImage = base.startsWith("image/") ||
        ext in setOf("svg", "png", "jpg", "jpeg", "gif", "webp", "bmp", "avif")
      val isText = base.startsWith("text/") || base == "application/json" || base == "application/xml" ||
        ext in setOf("txt", "md", "csv", "tsv", "json", "xml", "py", "tex", "bib", "log")

      return when {
        isImage -> "image"
        isText -> "text"
        else -> null
      }
    }

    /**
     * Best-effort kind from the leading bytes: image magic numbers or an <svg
     * tag mean "image"; otherwise non-empty content whose first kilobyte holds
     * no NUL is "text".
     */
    fun sniffKind(bytes: ByteArray): String? {
      // toByte maps values above 127 to the negative bytes Kotlin stores, so the comparison with
      // bytes[it] holds.
      fun starts(vararg prefix: Int) = bytes.size >= prefix.size &&
        prefix.indices.all { bytes[it] == prefix[it].toByte() }

      if (starts(0x89, 0x50, 0x4E, 0x47) ||      // png
        starts(0xFF, 0xD8, 0xFF) ||              // jpeg
        starts(0x47, 0x49, 0x46)                 // gif
      ) return "image"
      // webp: "RIFF" at 0..3 and "WEBP" at 8..11
      if (bytes.size > 12 &&
        String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
        String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP"
      ) return "image"

      // Decodes at most 1024 bytes as UTF-8; a character cut at the boundary becomes a replacement
      // character, which does not affect these checks.
      val head = String(bytes, 0, minOf(bytes.size, 1024), Charsets.UTF_8)
      if (head.contains("<svg", true)) return "image"

      // Text if there is content and the first kilobyte holds no NUL.
      if (bytes.isNotEmpty() && '\u0000' !in head) return "text"
      // Empty input, or a NUL in the head, gives null, and openInViewer then shows a toast.
      return null
    }

    /** Decode a "data:" URL to (mimeType, bytes). */
    fun decodeDataUrl(url: String): Pair<String, ByteArray>? {
      // The prefix is matched without regard to case, and a URL with no comma is rejected.
      if (!url.startsWith("data:", ignoreCase = true)) return null
      val comma = url.indexOf(',')
      if (comma < 0) return null
      // meta is everything between data: and the first comma; "data:image/png;base64,AAAA" gives
      // image/png;base64.
      val meta = url.substring(5, comma)
      val payload = url.substring(comma + 1)
      val bytes = runCatching {
        // Media type parameters are case-insensitive.
        if (meta.endsWith(";base64", ignoreCase = true)) {
          Base64.decode(payload, Base64.DEFAULT)
        } else {
          // A payload that is not Base64 is percent-decoded and stored as UTF-8 bytes.
          Uri.decode(payload).toByteArray(Charsets.UTF_8)
        }
      }.getOrNull() ?: return null
      // The type may be empty; "data:,hello" gives "" paired with the bytes of hello.
      val mime = meta.substringBefore(';').trim().lowercase()
      return mime to bytes
    }

    /** The standalone HTML document the viewer tab renders. */
    fun viewerHtml(kind: String, bytes: ByteArray, label: String): String {
      // For images, the MIME type is picked again from the first byte alone; anything not matched
      // as SVG, PNG, JPEG or GIF is labelled image/webp.
      val head = String(bytes, 0, minOf(bytes.size, 1024), Charsets.UTF_8)
      val safeLabel = escapeHtml(label.ifEmpty { "File" })
      val body = if (kind == "image") {
        val mime = when {
          head.contains("<svg", true) -> "image/svg+xml"
          bytes.size > 3 && bytes[0] == 0x89.toByte() -> "image/png"
          bytes.size > 3 && bytes[0] == 0xFF.toByte() -> "image/jpeg"
          bytes.size > 3 && bytes[0] == 0x47.toByte() -> "image/gif"
          else -> "image/webp"
        }
        // The bytes are embedded as a data: URL, so the viewer page needs nothing else to load.
        val dataUrl = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        "<img alt=\"$safeLabel\" src=\"$dataUrl\">"
      } else {
        // The whole file is decoded as UTF-8 and escaped, so any markup in it shows as plain text.
        val raw = String(bytes, Charsets.UTF_8)
        "<pre>${escapeHtml(raw)}</pre>"
      }
      return """
                <!doctype html><html><head><meta charset="utf-8">
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <title>$safeLabel</title>
                <style>
                  html, body { margin: 0; background: #fff; }
                  body { min-height: 100vh; display: flex; align-items: center; justify-content: center; }
                  img { max-width: 100%; height: auto; }
                  pre { align-self: flex-start; width: 100%; box-sizing: border-box; margin: 0; padding: 16px;
                        font: 13px/1.5 monospace; white-space: pre-wrap; word-break: break-word; }
                </style></head><body>$body</body></html>
            """.trimIndent()
    }

    /**
     * & is replaced first, so the entities added afterwards are not escaped a second time.
     * Example: a<b & c becomes a&lt;b &amp; c. Single quotes are not replaced.
     */
    fun escapeHtml(s: String): String = s
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")

    // Delays every URL.revokeObjectURL call by 60 seconds so the page's blob
    // URLs stay fetchable for the viewer. Injected once per page.
    private const val DELAY_REVOKE_SCRIPT = """(function () {
  if (window.__stupidonRevokeDelayed) return;
  window.__stupidonRevokeDelayed = true;
  var revoke = URL.revokeObjectURL.bind(URL);
  URL.revokeObjectURL = function (u) { setTimeout(function () { revoke(u); }, 60000); };
})();"""
  }

  /**
   * Receives page-side fetch results as data: URLs. Called off the main
   * thread, so delivery hops to the UI thread.
   */
  private inner class ViewerBridge {
    /**
     * Any page in any tab can call this; a null token, or a token not in pageFetches, is ignored.
     */
    @JavascriptInterface
    fun deliver(token: String?, dataUrl: String?) {
      if (token == null) return
      activity.runOnUiThread {
        // An empty string from the page means the fetch failed, and it is passed on as null.
        pageFetches.remove(token)?.invoke(if (dataUrl.isNullOrEmpty()) null else dataUrl)
      }
    }
  }
}
