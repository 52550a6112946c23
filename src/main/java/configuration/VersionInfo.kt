package configuration

/**
 * A fixed SDK version.
 */
class VersionInfo(private val version: String) : SdkVersionProvider {
    /**
     * Returns the constructor value unchanged on every call.
     */
    override fun getSdkVersion(): String = version
}
