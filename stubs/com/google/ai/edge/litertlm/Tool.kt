/*
 * Stand-in for the on-device LiteRT-LM engine (com.google.ai.edge.litertlm:litertlm-android
 * 0.19.0): tool declarations, with only the members LocalModelPlugin uses. A device build uses
 * litertlm-android in its place.
 */
package com.google.ai.edge.litertlm

/** A tool described by an OpenAPI function description (a JSON object with a "name"). */
interface OpenApiTool {
    fun getToolDescriptionJsonString(): String
    fun execute(paramsJsonString: String): String
}

/** Declares tools to a conversation. */
class ToolProvider internal constructor(internal val openApiTool: OpenApiTool)

fun tool(openApiTool: OpenApiTool): ToolProvider = ToolProvider(openApiTool)
