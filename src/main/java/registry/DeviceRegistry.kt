package registry

/**
 * Started and stopped with the SDK (SdkInitializer). Nothing in the SDK keeps devices here yet:
 * the plugin holds the scanned devices itself.
 */
object DeviceRegistry {
    /**
     * Empty bodies: repeated or unpaired start and stop calls have no effect.
     */
    fun start() {
    }

    fun stop() {
    }
}
