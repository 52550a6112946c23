package app.device

import app.hardware.ReaderFactories
import app.mapping.SdkDeviceMapper
import app.mapping.DeviceMapper as SpecificDeviceMapper
import pos.reader.Device

/**
 * Mapper for SDK devices of type [SDKQposFirmwareRestoreDevice].
 * Keeps the reader info of the qPOS device on the mapped device.
 */
object DeviceMapper : SpecificDeviceMapper {

    /**
     * map relies on this check; calling map on any other device type fails the cast with
     * ClassCastException.
     */
    override fun canHandle(sdkDevice: Device): Boolean =
        sdkDevice is SDKQposFirmwareRestoreDevice

    override fun map(sdkDevice: Device): app.device2.Device {
        val qposDevice = sdkDevice as SDKQposFirmwareRestoreDevice

        // The device is mapped through the generic SDK mapper first, then wrapped so the qPOS
        // reader info stays attached.
        return ReaderFactories.wrapDevice(
            device = SdkDeviceMapper.map(sdkDevice),
            readerInfo = qposDevice.readerInfo,
        )
    }
}
