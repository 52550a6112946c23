package environment

/**
 * The gateway environment the SDK runs against.
 */
enum class Environment {
    /**
     * The only environment defined here; there is no other to pick.
     */
    PROD
}
