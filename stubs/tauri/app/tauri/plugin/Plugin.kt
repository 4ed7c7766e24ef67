/*
 * Stand-in for Tauri's Android runtime: the Plugin base class, with the one member the plug-in
 * calls. startActivityForResult starts the intent for a result; when the result comes back, the
 * named @ActivityCallback method is called with (invoke, ActivityResult).
 */
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import app.tauri.TauriActivity
import androidx.activity.result.ActivityResult

abstract class Plugin(private val activity: Activity) {
    private var nextRequestCode = 1

    @Suppress("DEPRECATION")
    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        val requestCode = nextRequestCode++
        (activity as TauriActivity).resultHandlers[requestCode] = { result ->
            val callback = javaClass.getDeclaredMethod(callbackName, Invoke::class.java, ActivityResult::class.java)
            callback.isAccessible = true
            callback.invoke(this, invoke, result)
        }
        activity.startActivityForResult(intent, requestCode)
    }
}
