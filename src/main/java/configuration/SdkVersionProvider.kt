package configuration

/**
 * The SDK version that the gateway calls report.
 */
interface SdkVersionProvider {
    /**
     * The version string put into gateway calls.
     */
    fun getSdkVersion(): String
}
