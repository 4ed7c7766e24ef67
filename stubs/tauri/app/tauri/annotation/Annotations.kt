/*
 * Stand-in for Tauri's Android runtime (not served by any registry): the three annotations the
 * plug-in uses. The host finds @Command methods by reflection; Plugin calls @ActivityCallback ones.
 */
package app.tauri.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ActivityCallback
