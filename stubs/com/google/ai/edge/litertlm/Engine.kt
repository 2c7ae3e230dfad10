/*
 * Stand-in for the on-device LiteRT-LM engine (com.google.ai.edge.litertlm:litertlm-android
 * 0.19.0): it runs no model. initialize fails on the GPU backend, which this machine lacks, and
 * on a missing or empty model file; conversations answer from what each turn carries. A device
 * build uses litertlm-android in its place.
 */
package com.google.ai.edge.litertlm

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    @Volatile private var initialized = false

    fun initialize() {
        check(engineConfig.backend is Backend.CPU) {
            "The ${engineConfig.backend.name} backend is not available on this device."
        }
        check(File(engineConfig.modelPath).length() > 0) {
            "No model file at ${engineConfig.modelPath}."
        }
        initialized = true
    }

    fun createConversation(conversationConfig: ConversationConfig = ConversationConfig()): Conversation {
        check(initialized) { "The engine is not initialized." }
        return Conversation(conversationConfig)
    }

    override fun close() {
        initialized = false
    }
}

class Conversation internal constructor(val config: ConversationConfig) : AutoCloseable {
    @Volatile private var alive = true
    @Volatile private var cancelled = false
    private val tokens = AtomicInteger()

    fun sendMessageAsync(contents: Contents, extraContext: Map<String, Any> = emptyMap()): Flow<Message> =
        sendMessageAsync(Message(Role.USER, contents), extraContext)

    /**
     * Answers with growing snapshots, one word more each. A user message that names a declared
     * tool gets a call to that tool instead, carrying the message's text.
     */
    fun sendMessageAsync(message: Message, extraContext: Map<String, Any> = emptyMap()): Flow<Message> = flow {
        check(alive) { "The conversation is closed." }
        cancelled = false
        val parts = message.contents.contents
        val text = parts.filterIsInstance<Content.Text>().joinToString(" ") { it.text }
        val words = wordsOf(text)
        tokens.addAndGet(words.size)
        val reply = if (message.role == Role.TOOL) {
            "Tool results: " + parts.filterIsInstance<Content.ToolResponse>()
                .joinToString("; ") { "${it.name} = ${it.response}" }
        } else {
            val toolName = config.tools
                .map { JSONObject(it.openApiTool.getToolDescriptionJsonString()).optString("name") }
                .firstOrNull { it.isNotEmpty() && it in words }
            if (toolName != null) {
                tokens.incrementAndGet()
                emit(Message(Role.MODEL, Contents.of(), listOf(ToolCall(toolName, mapOf("text" to text)))))
                return@flow
            }
            val images = parts.count { it is Content.ImageBytes }
            "You said: $text" + if (images > 0) " (with $images image(s))" else ""
        }
        val snapshot = StringBuilder()
        for (word in wordsOf(reply)) {
            if (cancelled) break
            if (snapshot.isNotEmpty()) snapshot.append(' ')
            snapshot.append(word)
            tokens.incrementAndGet()
            emit(Message(Role.MODEL, Contents.of(snapshot.toString())))
            delay(WORD_DELAY_MS)
        }
    }

    fun cancelProcess() {
        cancelled = true
    }

    /** Words sent and received in this conversation so far. */
    fun getTokenCount(): Int = tokens.get()

    override fun close() {
        alive = false
        cancelled = true
    }

    private fun wordsOf(text: String): List<String> = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

    private companion object {
        /** Pace of the stand-in's answer, so a cancel can land while one is running. */
        const val WORD_DELAY_MS = 5L
    }
}
