package app.terminal

/**
 * A version as the plugin reports it: the version name and the version code, both as text. The
 * name is null when the package declares none.
 */
data class SdkVersion(
    val name: String?,
    val code: String
) {
    /**
     * The name key is always present, with a null value when there is no name.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "name" to name,
        "code" to code
    )
}
