/*
 * Stand-in for Tauri's Android runtime: a JSON object whose put keeps null values as JSON null and
 * hands lists on as JSON arrays.
 */
package app.tauri.plugin

import org.json.JSONArray
import org.json.JSONObject

class JSObject : JSONObject() {
    override fun put(name: String, value: Any?): JSObject {
        super.put(name, if (value is Collection<*>) JSONArray(value) else value ?: NULL)
        return this
    }
}
