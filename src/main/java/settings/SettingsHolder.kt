package settings

import android.content.Context
import android.content.SharedPreferences

/** The service settings that VpnPlugin writes, under the same preferences name. */
class SettingsHolder(context: Context) {
    /**
     * VpnPlugin and the tests open this same file by name, so the name must stay as it is.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
}
