/*
 * Stand-in for Tauri's Android runtime: one command call, with its JSON arguments and the two ways
 * to answer it. parseArgs hands the arguments to Jackson.
 */
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(
    private val argsJson: String,
    private val onResolve: (JSObject) -> Unit,
    private val onReject: (String) -> Unit,
) {
    fun <T> parseArgs(type: Class<T>): T = mapper.readValue(argsJson, type)

    fun resolve(data: JSObject) = onResolve(data)

    fun reject(message: String) = onReject(message)

    private companion object {
        val mapper: ObjectMapper = ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }
}
