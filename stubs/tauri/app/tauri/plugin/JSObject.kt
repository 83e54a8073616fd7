// Stand-in for the Tauri runtime's JSObject (the runtime is served by no registry here): a JSONObject
// whose put calls return it, so that they chain.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject() {
    override fun put(name: String, value: Boolean): JSObject { super.put(name, value); return this }
    override fun put(name: String, value: Int): JSObject { super.put(name, value); return this }
    override fun put(name: String, value: Long): JSObject { super.put(name, value); return this }
    override fun put(name: String, value: Any?): JSObject { super.put(name, value); return this }
}
