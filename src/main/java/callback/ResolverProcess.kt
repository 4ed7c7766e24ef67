package callback

/** Called by the core to find the app that owns a connection (for per-app rules). */
interface ResolverProcess {
    /**
     * source and target are socket address strings; "" means the owner is unknown.
     */
    fun resolve(protocol: Int, source: String, target: String): String
}
