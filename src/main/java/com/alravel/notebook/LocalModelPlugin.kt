/*
 * Bridges the web layer to an on-device LiteRT-LM chat model through Capacitor calls that resolve
 * or reject asynchronously. A model file goes through the partial file, a hash check and a rename
 * before initialize may load it, and a small marker file spares later loads a full rehash. One
 * shared engine, guarded by a mutex during loading, backs any number of conversations kept in maps
 * keyed by random ids, together with each conversation's thinking switch. The expected order is
 * downloadModel, then initialize, then startConversation, then alternating sendMessage and
 * sendToolResults turns, and finally closeConversation or release. Releasing the engine closes
 * every conversation, so their ids stop resolving afterwards.
 */
package com.alravel.notebook

import android.app.ActivityManager
import android.content.Context
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.OpenApiTool
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ToolCall
import com.google.ai.edge.litertlm.ToolProvider
import com.google.ai.edge.litertlm.tool
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs a chat model on the device with LiteRT-LM. Tools are declared to the
 * model as declaration-only OpenApiTools: the engine hands their calls back,
 * the web layer runs them and sends the results in. The model file is
 * downloaded in the background over HTTPS, checked against a pinned SHA-256
 * and kept in the app's files directory.
 */
@CapacitorPlugin(name = "LocalModel")
class LocalModelPlugin : Plugin() {

    /** Loaded engine, kept across conversations while the app is alive. */
    @Volatile private var engine: Engine? = null

    /** Most context the loaded engine was built with. */
    @Volatile private var engineMaxTokens: Int = 0

    /** Background work runs on the IO dispatcher. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Open conversations by id. */
    private val conversations = ConcurrentHashMap<String, Conversation>()

    /** Thinking switch per conversation; on by default. */
    private val conversationThinking = ConcurrentHashMap<String, Boolean>()

    /**
     * Set by cancelDownload and cleared at the start of each downloadModel; the copy loop polls it
     * between buffer reads, so a cancel takes effect after at most one more read.
     */
    private val downloadCancelled = AtomicBoolean(false)
    /**
     * Polled in the copy loop before the cancel flag, so when both are set the pause wins and the
     * partial file keeps its bytes.
     */
    private val pauseRequested = AtomicBoolean(false)
    /**
     * Held by initialize across the verify, reuse and build steps, so concurrent initialize calls
     * run one after another and a later caller can reuse the engine the first one built.
     */
    private val engineLock = Mutex()

    /**
     * Final model location; the download only ever writes here by renaming a partial that already
     * passed the hash check.
     */
    private fun modelFile(): File = File(context.filesDir, MODEL_FILENAME)
    /**
     * Holds "<hash> <length>" of the file it vouches for; modelIsVerified compares against that
     * exact text.
     */
    private fun verifiedMarker(): File = File(context.filesDir, "$MODEL_FILENAME.verified")

    /**
     * Streams the file through the digest in 1 MiB chunks, so a multi-gigabyte model never sits in
     * memory; the result is lowercase hex, matching the lowercased hash downloadModel compares it
     * with.
     */
    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a zero is treated the same way and also ends
                // the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two hex digits, so a 32-byte digest always yields a 64-character
        // string; a negative byte such as -1 formats as "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The hash of the model file is computed once - the marker stores
     * the hash + its length and is trusted while the length still matches.
     */
    private fun modelIsVerified(): Boolean {
        // Only reached from initialize while no engine is loaded, so a running engine never
        // triggers a rehash.
        val file = modelFile()
        if (!file.exists()) return false
        val marker = verifiedMarker()
        // Fast path: the marker must match both the pinned hash and the current length, so a file
        // whose size changed since the last check falls through to a full rehash.
        if (marker.exists() &&
            marker.readText().trim() == "$MODEL_SHA256 ${file.length()}"
        ) return true
        // Slow path: hashes the whole file once and, on a match, rewrites the marker so the next
        // call takes the fast path.
        return if (sha256Of(file) == MODEL_SHA256) {
            marker.writeText("$MODEL_SHA256 ${file.length()}")
            true
        } else {
            // Something else lives where the model belongs - never load it.
            file.delete()
            // The marker goes too, so a stale marker can never vouch for whatever file is placed
            // here next.
            marker.delete()
            false
        }
    }

    /**
     * Reports whether total device RAM reaches a floor; it reads memory only and touches no model
     * state.
     */
    @PluginMethod
    fun isSupported(call: PluginCall) {
        // totalMem is the device's total RAM, not the currently free amount, so the answer does
        // not change with background load.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(memory)
        // The call can set its own floor; a byte count past 2^31 arrives as a Long, which
        // getDouble would pass over.
        val minBytes = call.data.optLong("minRamBytes", DEFAULT_MIN_RAM_BYTES)
        val result = JSObject()
        // Always returned, so the web layer can show the figure whether or not the device
        // qualifies.
        result.put("totalRamBytes", memory.totalMem)
        if (memory.totalMem < minBytes) {
            result.put("supported", false)
            // Integer division floors both figures: a device with 7.6 GiB against the 8 GiB
            // default is reported as "about 7 GB" needing "about 8 GB".
            val gb = 1L shl 30
            result.put(
                "reason",
                "This device has about ${memory.totalMem / gb} GB of RAM. " +
                    "This model needs about ${minBytes / gb} GB to run without " +
                    "being killed mid-answer."
            )
        } else {
            result.put("supported", true)
        }
        call.resolve(result)
    }

    // ─── Model file lifecycle ─────────────────────────────────

    private fun partFile(): File = File(context.filesDir, "$MODEL_FILENAME.part")

    /**
     * Reads the filesystem only; it does not hash, so "present" reflects existence and nonzero
     * length, and verification waits for initialize.
     */
    @PluginMethod
    fun modelStatus(call: PluginCall) {
        val file = modelFile()
        val part = partFile()
        val result = JSObject()
        result.put("present", file.exists() && file.length() > 0)
        if (file.exists()) {
            // Path and size are reported whenever the file exists, even when its length is zero
            // and "present" is false.
            result.put("path", file.absolutePath)
            result.put("sizeBytes", file.length())
        }
        // A paused download leaves its partial file behind.
        if (part.exists() && part.length() > 0) {
            // Lets the web layer offer to resume or to discard a paused download.
            result.put("partialBytes", part.length())
        }
        call.resolve(result)
    }

    /**
     * Downloads into the partial file and reports progress to JS via
     * notifyListeners. The URL must be https and the given hash must be the
     * one pinned in this build; nothing reaches the model location unverified.
     *
     * A leftover partial from an earlier pause is continued with an HTTP
     * Range request - but only when the server answers with 206. Anything
     * else (200: no range support) truncates and starts fresh. When the
     * finished file misses the pinned hash it is deleted.
     */
    @PluginMethod
    fun downloadModel(call: PluginCall) {
        // Both inputs are read before the coroutine starts; the call then stays pending until the
        // background job resolves or rejects it.
        val url = call.getString("url")
        // Lowercased so a caller passing the hash in uppercase hex still matches the pinned
        // lowercase value.
        val sha256 = call.getString("sha256")?.lowercase()
        if (url.isNullOrBlank()) {
            call.reject("No model URL given.")
            return
        }
        // A literal, case-sensitive prefix test on the text as given.
        if (!url.startsWith("https://")) {
            call.reject("The model address must be https.")
            return
        }
        // Only the model whose hash is pinned in this build can be downloaded.
        if (sha256 != MODEL_SHA256) {
            call.reject("This model is not one this app can check, so it is not downloaded.")
            return
        }
        // Both flags are reset first, so a pause or cancel left over from an earlier download
        // cannot stop this one at its first loop pass.
        pauseRequested.set(false)
        downloadCancelled.set(false)
        scope.launch {
            val part = partFile()
            try {
                // An existing partial's length becomes the resume offset, e.g. 300 MB left by a
                // pause.
                var received = if (part.exists()) part.length() else 0L
                val request = Request.Builder().url(url)
                    .apply {
                        // Open-ended range "bytes=300000000-" asks for everything from the offset
                        // onward; a fresh download sends no Range header.
                        if (received > 0) header("Range", "bytes=$received-")
                    }
                    .build()
                // A fresh client per download; with followSslRedirects off, OkHttp will not follow
                // a redirect that switches between HTTPS and HTTP.
                OkHttpClient.Builder().followSslRedirects(false).build()
                    .newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            // 416 means the server cannot serve the requested range, for example
                            // when the partial is already as long as the file or longer.
                            if (response.code == 416) {
                                // The server cannot serve the saved range:
                                // start clean.
                                part.delete()
                                call.reject(
                                    "The saved partial download no longer " +
                                        "matches the file. Start again."
                                )
                                return@launch
                            }
                            call.reject("The download failed (HTTP ${response.code}).")
                            return@launch
                        }
                        val body = response.body
                        if (body == null) {
                            call.reject("The download returned an empty response.")
                            return@launch
                        }
                        // A resumed stretch only counts on a confirmed 206;
                        // otherwise the server sent the whole file from zero.
                        val resumed = response.code == 206 && received > 0
                        if (!resumed) received = 0L
                        // On a 206 the content length counts only the remaining bytes, so the
                        // offset is added back: 1,700 MB remaining plus 300 MB gives 2,000 MB. The
                        // total is -1 when the server sends no length.
                        val total = if (body.contentLength() >= 0)
                            body.contentLength() + received else -1L
                        body.byteStream().use { input ->
                            FileOutputStream(part, resumed).use { output ->
                                val buffer = ByteArray(1 shl 16)
                                // Starting from the resume offset means the first progress event
                                // fires only after another full MiB arrives.
                                var lastReported = received
                                while (true) {
                                    // Flushes what has been written so the partial's length equals
                                    // the reported partialBytes; leaving through the use blocks
                                    // closes both streams and the response.
                                    if (pauseRequested.get()) {
                                        output.flush()
                                        val paused = JSObject()
                                        paused.put("present", false)
                                        paused.put("paused", true)
                                        paused.put("partialBytes", received)
                                        // A pause resolves the download call instead of rejecting
                                        // it, so the web layer reads "paused" from the result to
                                        // tell a pause apart from a finished download.
                                        call.resolve(paused)
                                        return@launch
                                    }
                                    // Unlike a pause, a cancel drops the partial, so the next
                                    // downloadModel starts from zero.
                                    if (downloadCancelled.get()) {
                                        output.flush()
                                        part.delete()
                                        call.reject("Download cancelled.")
                                        return@launch
                                    }
                                    // A blocking read; the pause and cancel flags are only seen
                                    // between reads, never while one is waiting on the network.
                                    val read = input.read(buffer)
                                    if (read <= 0) break
                                    output.write(buffer, 0, read)
                                    received += read
                                    // Progress fires after each MiB received: with a 64 KiB
                                    // buffer, that is about once every 16 full reads.
                                    if (received - lastReported >= 1 shl 20) {
                                        val progress = JSObject()
                                        progress.put("receivedBytes", received)
                                        progress.put("totalBytes", total)
                                        notifyListeners("downloadProgress", progress)
                                        lastReported = received
                                    }
                                }
                            }
                        }
                    }
                // Verify before the file may ever be loaded.
                if (sha256Of(part) != sha256) {
                    part.delete()
                    call.reject(
                        "The downloaded model is not the expected file, so it was deleted. " +
                            "Try again."
                    )
                    return@launch
                }
                // A new file invalidates any previous verification marker.
                verifiedMarker().delete()
                // The rename stays inside filesDir and replaces the model path only after the hash
                // matched; a false result leaves the verified partial in place.
                if (!part.renameTo(modelFile())) {
                    call.reject("Could not save the downloaded model.")
                    return@launch
                }
                // Writing the marker here lets the first initialize take the fast path without
                // hashing the file again.
                verifiedMarker().writeText("$MODEL_SHA256 ${modelFile().length()}")
                val done = JSObject()
                done.put("present", true)
                done.put("path", modelFile().absolutePath)
                done.put("sizeBytes", modelFile().length())
                call.resolve(done)
            } catch (error: Exception) {
                call.reject(error.message ?: "The download failed.")
            }
        }
    }

    /** Asks the running download to stop. The partial keeps its bytes, so
     * the next downloadModel continues with a Range request. */
    @PluginMethod
    fun pauseDownload(call: PluginCall) {
        // Returns at once; the running download then resolves its own call with the paused result.
        // With no download running, the flag stays set until the next downloadModel clears it.
        pauseRequested.set(true)
        call.resolve()
    }

    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        // Same pattern as pause: this call resolves at once and the download call later rejects
        // with "Download cancelled."
        downloadCancelled.set(true)
        call.resolve()
    }

    /** The explicit "discard download": deletes a paused partial. */
    @PluginMethod
    fun discardPartialDownload(call: PluginCall) {
        // Also removes the only input to a resume, so the next downloadModel starts from zero.
        partFile().delete()
        call.resolve()
    }

    @PluginMethod
    fun deleteModel(call: PluginCall) {
        // The engine and every conversation are released before the files go, so the next
        // initialize finds no model and rejects until it is downloaded again.
        releaseEngine()
        modelFile().delete()
        partFile().delete()
        verifiedMarker().delete()
        call.resolve()
    }

    // ─── Engine lifecycle ─────────────────────────────────────

    /**
     * Loads the model into the Engine. GPU is tried first, CPU as the
     * fallback. When the loaded engine holds too little context, the engine
     * is rebuilt; open conversations are closed then.
     */
    @PluginMethod
    fun initialize(call: PluginCall) {
        // The existence check runs on the calling thread; the hash check waits until the lock is
        // held.
        val file = modelFile()
        if (!file.exists()) {
            call.reject("The model is not downloaded.")
            return
        }
        // Without maxNumTokens the request defaults to 8192.
        val maxNumTokens = call.getInt("maxNumTokens") ?: DEFAULT_MAX_TOKENS
        // The call may ask for the CPU backend only.
        val preferCpu = call.getString("backend") == "cpu"
        scope.launch {
            engineLock.withLock {
                // Verification runs only while no engine is loaded; a mismatching file is deleted
                // inside modelIsVerified before this rejection.
                if (engine == null && !modelIsVerified()) {
                    call.reject("The model on this tablet was not the expected file, so it was deleted. Download it again.")
                    return@launch
                }
                // A loaded engine is reused when it has at least the requested context: built with
                // 8192, a request for 4096 is answered with 8192, while a request for 16384 forces
                // a rebuild.
                if (engine != null && engineMaxTokens >= maxNumTokens) {
                    call.resolve(JSObject().put("ready", true).put("maxNumTokens", engineMaxTokens))
                    return@launch
                }
                // Rebuilding closes every open conversation, so ids handed out earlier afterwards
                // hit "That conversation is no longer open."
                if (engine != null) releaseEngine()
                try {
                    val (built, backendName) = buildEngine(file, preferCpu, maxNumTokens)
                    engine = built
                    // Recorded only after a successful build; after a failure the engine stays
                    // null and engineMaxTokens stays 0 from the release.
                    engineMaxTokens = maxNumTokens
                    call.resolve(
                        JSObject().put("ready", true)
                            .put("maxNumTokens", maxNumTokens)
                            .put("backend", backendName)
                    )
                } catch (error: Exception) {
                    call.reject(error.message ?: "The model could not be loaded.")
                }
            }
        }
    }

    /** GPU → CPU fallback. Returns the engine plus the name of the backend
     * it loaded on. */
    private fun buildEngine(
        file: File,
        preferCpu: Boolean,
        maxNumTokens: Int,
    ): Pair<Engine, String> {
        var lastError: Exception? = null
        // The attempt order is GPU then CPU, or CPU alone when the call asked for it; the first
        // engine that initializes wins.
        for (useGpu in if (preferCpu) listOf(false) else listOf(true, false)) {
            try {
                val built = Engine(
                    EngineConfig(
                        modelPath = file.absolutePath,
                        backend = if (useGpu) Backend.GPU() else Backend.CPU(),
                        // Images run on the same backend as text.
                        visionBackend = if (useGpu) Backend.GPU() else Backend.CPU(),
                        maxNumTokens = maxNumTokens,
                        maxNumImages = 1,
                        cacheDir = context.cacheDir.absolutePath,
                    )
                )
                // Engine creation and initialize both sit inside the try, so a GPU failure at
                // either step moves on to the CPU attempt.
                built.initialize()
                return Pair(built, if (useGpu) "gpu" else "cpu")
            } catch (error: Exception) {
                lastError = error
            }
        }
        // After the loop, the error rethrown is the one from the last attempt, normally the CPU
        // one.
        throw lastError ?: IllegalStateException("The model could not be loaded.")
    }

    @PluginMethod
    fun release(call: PluginCall) {
        releaseEngine()
        call.resolve()
    }

    private fun releaseEngine() {
        // Each close is wrapped on its own, so one failing conversation does not stop the others
        // or the engine from being closed.
        conversations.values.forEach { runCatching { it.close() } }
        conversations.clear()
        // Clearing both maps makes every old id unknown to conversationFor and thinkingContext.
        conversationThinking.clear()
        runCatching { engine?.close() }
        engine = null
        // Resetting to 0 means any later initialize request counts as needing a new engine.
        engineMaxTokens = 0
    }

    // ─── Conversations ────────────────────────────────────────

    /**
     * Opens a conversation and hands the web layer a random id for it.
     * Tools arrive as raw OpenAPI description objects and are declared to
     * the model only - see DeclarationOnlyTool. Thinking is on unless the
     * call passes enableThinking=false.
     */
    @PluginMethod
    @Throws(JSONException::class)
    fun startConversation(call: PluginCall) {
        // Rejects right away when nothing is loaded; the local copy keeps the coroutine using this
        // engine even if the field changes meanwhile.
        val engine = engine ?: run {
            call.reject("The model is not loaded.")
            return
        }
        val tools = call.getArray("tools") ?: JSArray()
        // Each tool object is passed on as its JSON text; an entry that is not an object throws
        // JSONException from getJSONObject.
        val toolProviders: List<ToolProvider> = (0 until tools.length()).map { index ->
            tool(DeclarationOnlyTool(tools.getJSONObject(index).toString()))
        }
        // Thinking defaults to on, and the choice is stored per conversation so every later turn
        // repeats it.
        val thinking = call.getBoolean("enableThinking") ?: true
        scope.launch {
            try {
                val conversation = engine.createConversation(
                    ConversationConfig(
                        // A missing system instruction becomes an empty text.
                        systemInstruction = Contents.of(call.getString("systemInstruction") ?: ""),
                        tools = toolProviders,
                        samplerConfig = SamplerConfig(
                            topK = 40,
                            topP = 0.95,
                            temperature = (call.getFloat("temperature") ?: 0.7f).toDouble(),
                        ),
                        // Tool calls go back to the web layer instead of
                        // being run by the engine.
                        automaticToolCalling = false,
                        // Read by the prompt template to switch thinking on or off.
                        extraContext = mapOf("enable_thinking" to thinking),
                    )
                )
                // Random UUIDs are the only handles the web layer ever gets; the maps are filled
                // only after creation succeeds.
                val id = UUID.randomUUID().toString()
                conversations[id] = conversation
                conversationThinking[id] = thinking
                call.resolve(JSObject().put("conversationId", id))
            } catch (error: Exception) {
                call.reject(error.message ?: "Could not start a conversation.")
            }
        }
    }

    /**
     * Plays one user turn on the conversation. The optional images (base64)
     * are decoded here and sent to the engine as image parts ahead of the
     * text. Streams generationChunk notifications and resolves with the
     * final turn: the answer text and any tool calls.
     */
    @PluginMethod
    fun sendMessage(call: PluginCall) {
        // conversationFor has already rejected the call when this is null, so returning is all
        // that remains.
        val conversation = conversationFor(call) ?: return
        val text = call.getString("text") ?: ""
        val imagesBase64 = call.getArray("imagesBase64")
        scope.launch {
            try {
                val parts = mutableListOf<Content>()
                if (imagesBase64 != null) {
                    for (i in 0 until imagesBase64.length()) {
                        // DEFAULT decoding accepts line breaks in the input; malformed base64
                        // throws and rejects the call through the catch below.
                        val bytes = android.util.Base64.decode(
                            imagesBase64.getString(i),
                            android.util.Base64.DEFAULT,
                        )
                        parts += Content.ImageBytes(bytes = bytes)
                    }
                }
                parts += Content.Text(text = text)
                streamTurn(call, conversation) {
                    // The thinking context is passed on every turn, carrying the value stored when
                    // the conversation started.
                    conversation.sendMessageAsync(Contents.of(*parts.toTypedArray()), thinkingContext(call))
                }
            } catch (error: Exception) {
                call.reject(error.message ?: "Generation failed.")
            }
        }
    }

    /** Plays the engine's declared calls back with their results. */
    @PluginMethod
    fun sendToolResults(call: PluginCall) {
        val conversation = conversationFor(call) ?: return
        val results = call.getArray("results") ?: JSArray()
        scope.launch {
            try {
                // Each result needs string fields "name" and "response"; a missing one throws
                // JSONException and rejects the call.
                val responses = (0 until results.length()).map { index ->
                    val result = results.getJSONObject(index)
                    Content.ToolResponse(
                        name = result.getString("name"),
                        response = result.getString("response"),
                    )
                }
                streamTurn(call, conversation) {
                    conversation.sendMessageAsync(
                        Message.tool(Contents.of(*responses.toTypedArray())),
                        thinkingContext(call),
                    )
                }
            } catch (error: Exception) {
                call.reject(error.message ?: "The model failed on the tool results.")
            }
        }
    }

    /**
     * Collects a turn's stream, sending each new piece of text as a
     * generationChunk event tagged with the conversation id, and resolves
     * with the final turn: answer text and tool calls.
     */
    private suspend fun streamTurn(
        call: PluginCall,
        conversation: Conversation,
        start: () -> Flow<Message>,
    ) {
        // conversationFor already required this id, so the empty fallback is not reached on the
        // paths that call here.
        val conversationId = call.getString("conversationId") ?: ""
        val accumulated = StringBuilder()
        var finalToolCalls: List<ToolCall> = emptyList()
        // collect suspends until the engine's flow completes; an exception from the flow reaches
        // the caller's catch and rejects the call.
        start().collect { message ->
            val snapshot = message.contents.contents
                .filterIsInstance<Content.Text>()
                .joinToString(separator = "") { it.text }
            if (snapshot.isNotEmpty()) {
                val chunk = absorb(accumulated, snapshot)
                if (chunk.isNotEmpty()) {
                    notifyListeners(
                        "generationChunk",
                        JSObject().put("conversationId", conversationId).put("delta", chunk),
                    )
                }
            }
            // A later message with tool calls replaces earlier ones, so the turn reports the last
            // non-empty set.
            if (message.toolCalls.isNotEmpty()) finalToolCalls = message.toolCalls
        }
        // Resolves exactly once, after the stream ends, with all the text whose deltas were
        // already sent as events.
        call.resolve(turnJson(accumulated.toString(), finalToolCalls, conversation))
    }

    /**
     * Appends one streamed text to the accumulator and returns the new part.
     * A text that starts with everything accumulated so far is taken as a
     * cumulative snapshot and only its new tail is returned; any other text
     * is taken as a delta and passes through unchanged.
     */
    private fun absorb(accumulated: StringBuilder, snapshot: String): String {
        // Example: with "Hel" accumulated, the snapshot "Hello" returns "lo" and leaves "Hello";
        // the delta "lo" fails the prefix test, is appended to give "Hello" and returns "lo" as
        // well.
        val soFar = accumulated.toString()
        // With nothing accumulated yet, any text passes the prefix test, so the first piece is
        // always taken whole.
        if (snapshot.length >= soFar.length && snapshot.startsWith(soFar)) {
            val delta = snapshot.substring(soFar.length)
            accumulated.setLength(0)
            accumulated.append(snapshot)
            return delta
        }
        accumulated.append(snapshot)
        return snapshot
    }

    /** Cancels the conversation's generation. */
    @PluginMethod
    fun cancelGeneration(call: PluginCall) {
        // An unknown id and any failure from cancelProcess are both ignored; the call resolves
        // either way.
        call.getString("conversationId")?.let { conversations[it] }
            ?.let { runCatching { it.cancelProcess() } }
        call.resolve()
    }

    /** Frees the conversation's native slot. */
    @PluginMethod
    fun closeConversation(call: PluginCall) {
        val id = call.getString("conversationId")
        // Removing before closing means the id stops resolving before the native close runs; an
        // unknown id is a no-op.
        id?.let { conversations.remove(it) }?.let { runCatching { it.close() } }
        if (id != null) conversationThinking.remove(id)
        call.resolve()
    }

    /** Per-conversation extra context (thinking switch). Unknown
     * conversations keep the default: thinking on. */
    private fun thinkingContext(call: PluginCall): Map<String, Any> =
        mapOf(
            "enable_thinking" to (
                call.getString("conversationId")?.let { conversationThinking[it] } ?: true
            ),
        )

    /**
     * Rejects the call itself when the id is missing or no longer open, so callers must only
     * return on null.
     */
    private fun conversationFor(call: PluginCall): Conversation? {
        val conversation = call.getString("conversationId")?.let { conversations[it] }
        if (conversation == null) call.reject("That conversation is no longer open.")
        return conversation
    }

    private fun turnJson(
        text: String,
        toolCalls: List<ToolCall>,
        conversation: Conversation,
    ): JSObject {
        // Each tool call becomes { name, arguments }, with the arguments wrapped in a JSONObject
        // so they reach JavaScript as an object.
        val toolArray = JSArray()
        toolCalls.forEach { call ->
            toolArray.put(
                JSObject().put("name", call.name).put("arguments", JSONObject(call.arguments))
            )
        }
        val turn = JSObject()
        turn.put("text", text)
        turn.put("toolCalls", toolArray)
        // Tokens used by the conversation so far; -1 when the engine cannot tell.
        turn.put("tokenCount", runCatching { conversation.getTokenCount() }.getOrDefault(-1))
        // Sent together with tokenCount so the web layer can see how full the context is, e.g.
        // 7,900 of 8,192.
        turn.put("maxTokens", engineMaxTokens)
        return turn
    }

    /**
     * Frees the native engine and every conversation when the plugin is destroyed.
     */
    override fun handleOnDestroy() {
        releaseEngine()
        super.handleOnDestroy()
    }

    /**
     * A tool the model can see and call, but that is never run natively:
     * its calls are handed to the web layer, which runs them and sends the
     * results back. execute() only fails if the engine tries to run it.
     */
    private class DeclarationOnlyTool(private val descriptionJson: String) : OpenApiTool {
        /**
         * Returns the web layer's description unchanged, so its schema is exactly what the model
         * is shown.
         */
        override fun getToolDescriptionJsonString(): String = descriptionJson
        override fun execute(paramsJsonString: String): String = throw IllegalStateException(
            "Tools must be executed by the web layer, not natively."
        )
    }

    /**
     * Shared constants; the partial and marker file names are derived from the model file name.
     */
    private companion object {
        /**
         * Lives under filesDir, beside its ".part" and ".verified" companions.
         */
        const val MODEL_FILENAME = "gemma-local.litertlm"

        /** SHA-256 of the only model file this build accepts. */
        const val MODEL_SHA256 = "0b2a8980ce155fd97673d8e820b4d29d9c7d99b8fa6806f425d969b145bd52e0"

        /** Default RAM floor: 8 GB. */
        const val DEFAULT_MIN_RAM_BYTES = 8L shl 30

        /** Default context size when the call gives none. */
        const val DEFAULT_MAX_TOKENS = 8192
    }
}
