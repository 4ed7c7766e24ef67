/*
 * Plain holders for each command's JSON arguments. A lateinit field is required: reading it while
 * unset throws, so a command sent without it is rejected.
 */
package com.core.x_tunnel

/** The commands' arguments, read from their JSON by Invoke.parseArgs. */
class SetConfigArgs {
    lateinit var content: String
}

class ShareFileArgs {
    lateinit var path: String
    var title: String? = null
}

class StartVpnArgs {
    var configContent: String? = null
    var configPath: String? = null
    var nodeName: String? = null
    var profileId: String? = null
}

class SetAccessControlModeArgs {
    lateinit var mode: String
}

class SetAccessControlPackagesArgs {
    lateinit var packages: List<String>
}

/**
 * Every field is nullable so an update can name only the settings it changes, leaving the rest as
 * stored.
 */
class UpdateServiceSettingsArgs {
    var bypassPrivateNetwork: Boolean? = null
    var accessControlMode: String? = null
    var accessControlPackages: List<String>? = null
    var dnsHijacking: Boolean? = null
    var allowBypass: Boolean? = null
    var allowIpv6: Boolean? = null
    var tunStackMode: String? = null
    var dynamicNotification: Boolean? = null
    var autoConnect: Boolean? = null
}
