/*
 * Stand-in for the on-device LiteRT-LM engine (com.google.ai.edge.litertlm:litertlm-android
 * 0.19.0): the message classes, with only the members LocalModelPlugin uses. A device build uses
 * litertlm-android in its place.
 */
package com.google.ai.edge.litertlm

/** One part of a message. */
abstract class Content private constructor() {
    class Text(val text: String) : Content()
    class ImageBytes(val bytes: ByteArray) : Content()
    class ToolResponse(val name: String, val response: Any) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    companion object {
        fun of(text: String): Contents = Contents(listOf(Content.Text(text)))
        fun of(vararg contents: Content): Contents = Contents(contents.toList())
    }
}

enum class Role { USER, MODEL, TOOL }

class Message(
    val role: Role,
    val contents: Contents,
    val toolCalls: List<ToolCall> = emptyList(),
) {
    companion object {
        fun tool(contents: Contents): Message = Message(Role.TOOL, contents)
    }
}

/** A call the model asks for; the arguments are the tool's parameters by name. */
class ToolCall(val name: String, val arguments: Map<String, Any?>)
