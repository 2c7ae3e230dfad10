/*
 * Drives the LocalModel plugin through MainActivity's bridge: RAM support checks, model file
 * status, model download, engine loading, and conversations with streamed chunks and tool calls.
 * The model lives in filesDir, with a .part file for a download in progress and a .verified marker
 * beside it; placeVerifiedModel writes that pair so initialize accepts the model without a
 * download. Download tests run a MockWebServer over HTTPS on a new certificate authority that the
 * JVM trusts through javax.net.ssl system properties, and follow progress through downloadProgress
 * listener events.
 */
package com.alravel.notebook

import android.app.ActivityManager
import android.content.Context
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each LocalModel job through MainActivity's bridge, on the LiteRT-LM stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LocalModelPluginTest {
    private val app = AppHarness()
    private val files: File = app.activity.filesDir
    private val model = File(files, "gemma-local.litertlm")
    private val part = File(files, "gemma-local.litertlm.part")
    private val marker = File(files, "gemma-local.litertlm.verified")
    private var server: MockWebServer? = null

    @After fun stopServer() { server?.shutdown() }

    private fun call(method: String, vararg options: Pair<String, Any>) =
        app.call("LocalModel", method, JSONObject(options.toMap()))
    private fun resolve(method: String, vararg options: Pair<String, Any>) =
        app.resolve("LocalModel", method, JSONObject(options.toMap()))
    private fun rejection(method: String, vararg options: Pair<String, Any>) =
        AppHarness.rejectionOf(call(method, *options))

    /** Leaves a model file and its marker as a verified download does. */
    private fun placeVerifiedModel() {
        model.writeText("model weights")
        // The marker holds the pin, a space and the model file's length in bytes; with it,
        // initialize accepts this file, while the same file without a marker is deleted.
        marker.writeText("$PIN ${model.length()}")
    }

    private fun loadedConversation(vararg options: Pair<String, Any>): String {
        placeVerifiedModel()
        resolve("initialize")
        // initialize must come first; startConversation is refused while no model is loaded.
        return resolve("startConversation", *options).getString("conversationId")
    }

    /** An HTTPS server on this machine that the JVM's default trust accepts. */
    private fun httpsServer(): MockWebServer {
        // A new root certificate, with a leaf certificate it signs for the name localhost.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val leaf = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(root).build()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("root", root.certificate) }
        val storeFile = File.createTempFile("trust", ".p12").apply { outputStream().use { store.store(it, PASSWORD) } }
        // These system properties make the root the JVM's default trust for the whole process, so
        // the plugin's own HTTPS client accepts the server.
        System.setProperty("javax.net.ssl.trustStore", storeFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return MockWebServer().apply {
            // The second argument turns off proxy tunnelling.
            useHttps(HandshakeCertificates.Builder().heldCertificate(leaf).build().sslSocketFactory(), false)
            start()
            server = this
        }
    }

    private fun download(server: MockWebServer) = app.post(
        "LocalModel", "downloadModel",
        JSONObject().put("url", server.url("/model").toString().replace("127.0.0.1", "localhost")).put("sha256", PIN),
    )

    /**
     * mib shl 20 bytes, each of value 7; body(3) is 3,145,728 bytes.
     */
    private fun body(mib: Int) = Buffer().write(ByteArray(mib shl 20) { 7 })

    @Test
    fun isSupportedComparesTotalRamWithTheFloor() {
        val manager = app.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Sets 4 GiB of total RAM; by the reason message, the floor is about 8 GB.
        shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30 })
        val low = resolve("isSupported")
        assertFalse(low.getBoolean("supported"))
        assertEquals(4L shl 30, low.getLong("totalRamBytes"))
        assertTrue(low.getString("reason"), low.getString("reason").contains("about 4 GB of RAM. This model needs about 8 GB"))
        // A smaller minRamBytes lowers the floor, so the same 4 GiB is enough.
        assertTrue(resolve("isSupported", "minRamBytes" to (3L shl 30)).getBoolean("supported"))
    }

    @Test
    fun modelStatusReportsPartialAndModelFiles() {
        // With no files at all, the status holds only present false.
        assertEquals("{\"present\":false}", resolve("modelStatus").toString())
        part.writeText("12345")
        // An empty model file does not count as present, and it reports size 0 next to the 5 bytes
        // of the partial.
        model.writeText("")
        val status = resolve("modelStatus")
        assertFalse(status.getBoolean("present"))
        assertEquals(0, status.getInt("sizeBytes"))
        assertEquals(5, status.getInt("partialBytes"))
        // Once the model file has content, it is present and its path is given.
        model.writeText("abc")
        assertEquals(model.absolutePath, resolve("modelStatus").getString("path"))
        assertTrue(resolve("modelStatus").getBoolean("present"))
    }

    @Test
    fun downloadModelRefusesBadAddressesAndHashesBeforeAnyRequest() {
        assertEquals("No model URL given.", rejection("downloadModel", "url" to "", "sha256" to PIN))
        assertEquals("The model address must be https.", rejection("downloadModel", "url" to "http://localhost/m", "sha256" to PIN))
        // An unknown sha256 is refused, like the bad addresses above, before any request is made.
        assertTrue(rejection("downloadModel", "url" to "https://localhost/m", "sha256" to "00").startsWith("This model is not one"))
    }

    @Test
    fun downloadReportsEachMibAndDeletesAFileThatMissesThePin() {
        val server = httpsServer()
        server.enqueue(MockResponse().setBody(body(3)))
        val listener = app.listen("LocalModel", "downloadProgress")
        // 3 MiB of body bytes cannot match the pin, so the finished download is rejected.
        val reply = app.await(download(server))
        assertTrue(AppHarness.rejectionOf(reply).startsWith("The downloaded model is not the expected file"))
        // With no partial file there is nothing to resume, so no Range header is sent.
        assertNull(server.takeRequest().getHeader("Range"))
        val received = listOf(0L) + app.events(listener).map { it.getLong("receivedBytes") }
        // Starting from 0, each progress event comes at least 1 MiB after the one before.
        assertTrue(received.size > 2 && received.zipWithNext().all { (a, b) -> b - a >= 1 shl 20 })
        assertTrue(app.events(listener).all { it.getLong("totalBytes") == 3L shl 20 })
        // The file that missed the pin is deleted, and no model is left behind.
        assertFalse(part.exists() || model.exists())
    }

    @Test
    fun aPartialIsResumedOn206AndStartedOverOn200() {
        val server = httpsServer()
        // With 1 MiB already on disk, a 206 adds the new MiB to the partial (2 MiB), while a 200
        // means the server ignored the range, so the download restarts from its 1 MiB body.
        for ((code, firstReceived) in listOf(206 to 2L, 200 to 1L)) {
            part.writeBytes(ByteArray(1 shl 20))
            server.enqueue(MockResponse().setResponseCode(code).setBody(body(1)))
            val listener = app.listen("LocalModel", "downloadProgress")
            app.await(download(server))
            // The resume asks for everything from byte 1,048,576 on.
            assertEquals("bytes=${1 shl 20}-", server.takeRequest().getHeader("Range"))
            val event = app.events(listener).first()
            assertEquals(firstReceived shl 20, event.getLong("receivedBytes"))
            assertEquals(firstReceived shl 20, event.getLong("totalBytes"))
        }
    }

    @Test
    fun failingStatusesReject() {
        val server = httpsServer()
        part.writeText("partial")
        server.enqueue(MockResponse().setResponseCode(416))
        // A 416 drops the partial and asks the user to start again.
        assertTrue(AppHarness.rejectionOf(app.await(download(server))).endsWith("Start again."))
        assertFalse(part.exists())
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("The download failed (HTTP 500).", AppHarness.rejectionOf(app.await(download(server))))
    }

    @Test
    fun pauseKeepsThePartialAndCancelDropsIt() {
        val server = httpsServer()
        for (method in listOf("pauseDownload", "cancelDownload")) {
            // 8 MiB sent 128 KiB every 50 ms keeps the download running long enough for pause or
            // cancel to arrive mid-transfer.
            server.enqueue(MockResponse().setBody(body(8)).throttleBody(128 shl 10, 50, java.util.concurrent.TimeUnit.MILLISECONDS))
            val listener = app.listen("LocalModel", "downloadProgress")
            val id = download(server)
            app.waitFor { app.events(listener).isNotEmpty() }
            resolve(method)
            val reply = app.await(id)
            if (method == "pauseDownload") {
                val paused = reply.getJSONObject("data")
                assertTrue(paused.getBoolean("paused"))
                // A paused download resolves rather than rejects, and reports exactly what is on
                // disk.
                assertEquals(part.length(), paused.getLong("partialBytes"))
                assertTrue(part.length() >= 1 shl 20)
                // Takes the request off the server's queue and deletes the partial, so the cancel
                // round starts with no partial.
                server.takeRequest()
                part.delete()
            } else {
                // Cancel rejects the download call and deletes the partial.
                assertEquals("Download cancelled.", AppHarness.rejectionOf(reply))
                assertFalse(part.exists())
            }
        }
    }

    @Test
    fun discardAndDeleteRemoveTheFilesAndTheEngine() {
        part.writeText("partial")
        resolve("discardPartialDownload")
        assertFalse(part.exists())
        val id = loadedConversation()
        part.writeText("partial")
        // deleteModel also unloads the engine, so the conversation opened earlier is gone.
        resolve("deleteModel")
        assertFalse(model.exists() || part.exists() || marker.exists())
        assertEquals("That conversation is no longer open.", rejection("sendMessage", "conversationId" to id, "text" to "hi"))
    }

    @Test
    fun initializeVerifiesLoadsOnCpuAndReusesABigEnoughEngine() {
        assertEquals("The model is not downloaded.", rejection("initialize"))
        model.writeText("something else")
        // A model file without a marker is checked, and since it misses the pin, it is deleted
        // along with any marker.
        assertTrue(rejection("initialize").contains("was not the expected file, so it was deleted"))
        assertFalse(model.exists() || marker.exists())

        placeVerifiedModel()
        assertEquals("cpu", resolve("initialize").getString("backend"))
        val id = resolve("startConversation").getString("conversationId")
        val reused = resolve("initialize", "maxNumTokens" to 4096)
        // Asking for 4096 tokens reuses the loaded 8192-token engine, and its conversation stays
        // open.
        assertEquals(8192, reused.getInt("maxNumTokens"))
        resolve("sendMessage", "conversationId" to id, "text" to "still open")
        // A larger limit loads a new engine, which closes the conversations of the old one.
        assertEquals(16384, resolve("initialize", "maxNumTokens" to 16384, "backend" to "cpu").getInt("maxNumTokens"))
        assertEquals("That conversation is no longer open.", rejection("sendMessage", "conversationId" to id, "text" to "hi"))
    }

    @Test
    fun releaseClosesConversationsAndStartNeedsALoadedModel() {
        val id = loadedConversation()
        resolve("release")
        assertEquals("That conversation is no longer open.", rejection("sendMessage", "conversationId" to id, "text" to "hi"))
        assertEquals("The model is not loaded.", rejection("startConversation"))
    }

    @Test
    fun sendMessageStreamsChunksThatAddUpToTheTurn() {
        // The conversation's options are passed through startConversation.
        val id = loadedConversation("systemInstruction" to "Be brief.", "temperature" to 0.2, "enableThinking" to false)
        val listener = app.listen("LocalModel", "generationChunk")
        val image = android.util.Base64.encodeToString(byteArrayOf(1, 2, 3), android.util.Base64.NO_WRAP)
        val turn = resolve("sendMessage", "conversationId" to id, "text" to "hello there", "imagesBase64" to JSONArray().put(image))
        assertEquals("You said: hello there (with 1 image(s))", turn.getString("text"))
        // The streamed chunks, joined in order, equal the finished turn's text.
        assertEquals(turn.getString("text"), app.events(listener).joinToString("") { it.getString("delta") })
        assertTrue(app.events(listener).all { it.getString("conversationId") == id })
        assertEquals(0, turn.getJSONArray("toolCalls").length())
        // 2 + 7 equals the number of words sent plus the number of words in the reply.
        assertEquals(2 + 7, turn.getInt("tokenCount"))
        assertEquals(8192, turn.getInt("maxTokens"))
        // Image data that is not base64 makes the call reject.
        assertTrue(rejection("sendMessage", "conversationId" to id, "imagesBase64" to JSONArray().put("@@not base64@@")).isNotEmpty())
    }

    @Test
    fun aDeclaredToolComesBackAsACallAndItsResultsMakeTheNextTurn() {
        val weather = JSONObject().put("name", "weather").put("description", "Looks up the weather")
        val id = loadedConversation("tools" to JSONArray().put(weather))
        // The declared tool's name appears in the text, and the turn comes back as a call to it,
        // with the text as its argument.
        val turn = resolve("sendMessage", "conversationId" to id, "text" to "use weather for Oslo")
        val toolCall = turn.getJSONArray("toolCalls").getJSONObject(0)
        assertEquals("weather", toolCall.getString("name"))
        assertEquals("use weather for Oslo", toolCall.getJSONObject("arguments").getString("text"))
        val results = JSONArray().put(JSONObject().put("name", "weather").put("response", "sunny"))
        assertEquals("Tool results: weather = sunny", resolve("sendToolResults", "conversationId" to id, "results" to results).getString("text"))
        val lacking = JSONArray().put(JSONObject().put("name", "weather"))
        // A result without a response is refused, and the message names the missing field.
        assertTrue(rejection("sendToolResults", "conversationId" to id, "results" to lacking).contains("response"))
    }

    @Test
    fun cancelGenerationStopsTheTurnAndCloseForgetsTheId() {
        val id = loadedConversation()
        val listener = app.listen("LocalModel", "generationChunk")
        // 400 words make a long reply, so the cancel lands while chunks are still streaming.
        val text = (1..400).joinToString(" ") { "word$it" }
        val turnId = app.post("LocalModel", "sendMessage", JSONObject().put("conversationId", id).put("text", text))
        app.waitFor { app.events(listener).isNotEmpty() }
        resolve("cancelGeneration", "conversationId" to id)
        val turn = app.await(turnId).getJSONObject("data")
        // The cancelled turn still resolves, with only the text produced before the cancel.
        assertTrue(turn.getString("text").length < "You said: $text".length)
        resolve("closeConversation", "conversationId" to id)
        assertEquals("That conversation is no longer open.", rejection("sendMessage", "conversationId" to id, "text" to "hi"))
    }

    private companion object {
        /**
         * The sha256 every download and marker uses; downloadModel refuses other values.
         */
        const val PIN = "0b2a8980ce155fd97673d8e820b4d29d9c7d99b8fa6806f425d969b145bd52e0"
        /**
         * Protects the temporary trust store file, and is also given to the JVM as its trust store
         * password.
         */
        val PASSWORD = "password".toCharArray()
    }
}
