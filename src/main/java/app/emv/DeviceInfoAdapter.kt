/*
 * Reads the serial number and the hardware and firmware versions from a device-service IDeviceInfo
 * each time the matching DeviceInfo property is accessed. Nothing is cached, so each read is one
 * remote call. Each getter logs once before the remote read and once after it, with the returned
 * value attached.
 */
package app.emv

import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import com.selderix.smartpos.deviceservice.aidl.IDeviceInfo
import device.service.DeviceInfo

class DeviceInfoAdapter(

    private val fallback: IDeviceInfo,
    logContextFactory: LogContextFactory

) : DeviceInfo {

    private val log = logContextFactory.createForLevel(
        "SmartPos-DeviceInfo",
        LogLevel.Info,
        "--------------------------------------------------"
    )

    /**
     * The second log entry is written in also, which runs only after fallback.serialNo has
     * returned. If the read throws, only the "Will Call" entry appears.
     */
    override val serialNo: String
        get() {
            log.start("Will Call serialNo")
            return fallback.serialNo
                .also { value -> log.start("Called serialNo") { logSerialNoResult(value) } }
        }

    override val hardwareVersion: String
        get() {
            log.start("Will Call hardwareVersion")
            return fallback.hardwareVersion
                .also { value -> log.start("Called hardwareVersion") { logHardwareVersionResult(value) } }
        }

    override val firmwareVersion: String
        get() {
            log.start("Will Call firmwareVersion")
            return fallback.firmwareVersion
                .also { value -> log.start("Called firmwareVersion") { logFirmwareVersionResult(value) } }
        }


    private fun LogContext.logSerialNoResult(result: String) = withLowerChild { logMessage("Returning: $result") }


    private fun LogContext.logHardwareVersionResult(result: String) = withLowerChild { logMessage("Returning: $result") }


    private fun LogContext.logFirmwareVersionResult(result: String) = withLowerChild { logMessage("Returning: $result") }


}
