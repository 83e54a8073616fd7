// Stand-in for the Tauri runtime's Invoke (the runtime is served by no registry here): one command
// call from the page, with its JSON arguments and the way back to the caller.
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(private val args: String, private val answer: (resolved: JSObject?, rejected: String?) -> Unit) {
    /** The command's arguments read into [type]. */
    fun <T> parseArgs(type: Class<T>): T = mapper.readValue(args, type)

    fun resolve() = resolve(JSObject())
    fun resolve(data: JSObject) = answer(data, null)
    fun reject(message: String) = answer(null, message)

    private companion object {
        val mapper: ObjectMapper = ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }
}
