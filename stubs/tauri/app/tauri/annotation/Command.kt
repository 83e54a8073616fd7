// Stand-in for the Tauri runtime's annotation (the runtime is served by no registry here): marks a
// plugin method that the page can call by name.
package app.tauri.annotation

@Target(AnnotationTarget.FUNCTION)
annotation class Command
