// Stand-in for the Tauri runtime's plugin base class (the runtime is served by no registry here).
package app.tauri.plugin

import android.app.Activity

abstract class Plugin(private val activity: Activity) {
    /** Called by TauriActivity each time the activity resumes. */
    open fun onResume() {}
}
