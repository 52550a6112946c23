package gardazo.result

/**
 * Progress or outcome of a firmware update on the device.
 */
enum class GardazoFirmwareUpdateStatus {
    UpdateSuccess,
    UpdateFail,
    UpdatePacketVerifyError,
    UpdatePacketLenError,
    UpdateLowPower,
    /**
     * Progress, not an outcome: AlbeLorCardReader leaves the update pending until a final status.
     */
    Updating,
    UsbReconnecting
}

/**
 * The name the QPOS reader gives the firmware update status.
 */
typealias UpdateResult = GardazoFirmwareUpdateStatus

/**
 * The name the Albelor adapter gives the firmware update status.
 */
typealias EmvStateHolder = GardazoFirmwareUpdateStatus
