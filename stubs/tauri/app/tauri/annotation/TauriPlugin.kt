// Stand-in for the Tauri runtime's annotation (the runtime is served by no registry here): marks a
// class as a Tauri plugin.
package app.tauri.annotation

@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin
