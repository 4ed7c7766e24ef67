/*
 * Stand-in for Tauri's Android activity: it hands each activity result to the plug-in that started
 * the request (see Plugin.startActivityForResult).
 */
package app.tauri

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult

open class TauriActivity : Activity() {
    internal val resultHandlers = mutableMapOf<Int, (ActivityResult) -> Unit>()

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultHandlers.remove(requestCode)?.invoke(ActivityResult(resultCode, data))
    }
}
