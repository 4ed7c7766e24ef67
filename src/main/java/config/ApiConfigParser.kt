package config

import app.vpn.ApiConfig
import com.core.x_tunnel.ConfigUtil
import java.io.File

/** The external controller of a config file, or the defaults when there is no such file. */
object ApiConfigParser {
    /**
     * A missing path or a directory gives the defaults; a malformed file throws from
     * ConfigUtil.parse.
     */
    fun parse(file: File): ApiConfig =
        if (file.isFile) ConfigUtil.parse(file.readText()) else ConfigUtil.defaults
}
