package gardazo.result

/**
 * Outcome of a custom configuration sent to the device.
 */
enum class GardazoConfigResult {
    /**
     * Carries no failure detail, unlike EmvUpdateStatus, which names the failed part.
     */
    UpdateSuccess,
    UpdateFail
}
