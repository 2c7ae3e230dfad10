/*
 * Stand-in for the on-device LiteRT-LM engine (com.google.ai.edge.litertlm:litertlm-android
 * 0.19.0, whose native library cannot load on a desktop JVM): the configuration classes, with
 * only the members LocalModelPlugin uses. A device build uses litertlm-android in its place.
 */
package com.google.ai.edge.litertlm

/** Where the engine runs. This machine has no GPU, so only CPU initializes. */
abstract class Backend private constructor(val name: String) {
    class CPU : Backend("cpu")
    class GPU : Backend("gpu")
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend = Backend.CPU(),
    val visionBackend: Backend? = null,
    val maxNumTokens: Int? = null,
    val maxNumImages: Int? = null,
    val cacheDir: String? = null,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double)

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val tools: List<ToolProvider> = emptyList(),
    val samplerConfig: SamplerConfig? = null,
    val automaticToolCalling: Boolean = true,
    val extraContext: Map<String, Any> = emptyMap(),
)
