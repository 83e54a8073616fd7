// Stand-in for the Tauri runtime's JSArray (the runtime is served by no registry here).
package app.tauri.plugin

import org.json.JSONArray

class JSArray : JSONArray()
