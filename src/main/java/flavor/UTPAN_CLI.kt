package flavor

/**
 * Build-flavor switch; the production environment is defined only when it is on.
 */
object UTPAN_CLI {
    /**
     * A compile-time constant, so checks on it are fixed at build time.
     */
    const val ENABLED = true
}
