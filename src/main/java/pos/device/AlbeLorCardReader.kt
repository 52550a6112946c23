/*
 * Plugs the Albelor device's callbacks and a few stubs into the shared GardazoHardwareReader
 * engine. initializeSdk registers the single AlbeLorCallback with the device. From then on, the
 * device's status, PIN requests, firmware results and EMV update results arrive there and settle
 * the engine's pendingRequests, each keyed by DeviceAction. Preparation completes without sending
 * anything to the device. Swipe PIN, terminate, tryAgain and token updates answer at once with an
 * error, and stopWaitingForCard fails every pending request on the engine side.
 */
package pos.device

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.descriptor.GardazoHardwareReader
import app.emv.config.TerminalConfig
import app.logging.LogContextFactory
import app.pin.PinProvider
import app.reader.info.ReaderInfo
import app.reader.info.ReaderModel
import app.time.Clock
import battery.BatteryInfo
import com.ixvaza.reader.model.card.ReadCardResult
import gardazo.result.EmvStateHolder
import gardazo.result.EmvUpdateStatus
import gardazo.result.GardazoFirmwareUpdateStatus
import kotlinx.coroutines.CoroutineScope
import operation.Operation
import reader.error.ReaderError
import reader.error.ReaderErrorFactory
import reader.error.ReaderErrorType

/**
 * The Albelor ("Magic POS") reader: the Bluetooth reader engine of [GardazoHardwareReader] over an
 * Albelor [PosDevice]. The reader has no PIN pad; a PIN it asks for comes from the [pinProvider].
 */
class AlbeLorCardReader(
    private val albeLorService: PosDevice,
    clock: Clock,
    private val pinProvider: PinProvider,
    mCoroutineScope: CoroutineScope,
    logContextFactory: LogContextFactory,
) : GardazoHardwareReader(logContextFactory, "ALBELOR - HardwareReaderAlbeLor", mCoroutineScope, albeLorService, clock) {
    override val emvChipHandler = EmvChipHandler()
    override val nfcHandler = NfcHandler()
    override val swipeHandler = SwipeHandler()
    /**
     * One instance per reader; initializeSdk hands this same object to the device, so its events
     * settle this reader's pendingRequests.
     */
    private val callback = AlbeLorCallback()

    inner class AlbeLorCallback : DeviceListener(), PosDevice.PosDeviceListener {
        // Missing serial, firmware or hardware version become empty strings, while id keeps a null
        // serial; name and bootloaderVersion are not carried into the ReaderInfo.
        override fun buildReaderInfo(
            serial: String?,
            name: String?,
            firmware: String?,
            bootloaderVersion: String?,
            hardwareVersion: String?,
            batteryInfo: BatteryInfo?,
            enablementTokenRequired: Boolean?
        ): ReaderInfo = ReaderInfo(
            id = serial,
            serial = serial.orEmpty(),
            firmware = firmware.orEmpty(),
            hardwareVersion = hardwareVersion.orEmpty(),
            model = ReaderModel.GardazoAlbeLor,
            batteryInfo = batteryInfo,
            isEnablementTokenRequired = enablementTokenRequired
        )

        // Status is only logged; no pending request is completed or failed here.
        override fun onStatus(status: EmvStateHolder) {
            logger.logMessage("Received: onStatus $status")
        }

        /**
         * The PIN is asked of the provider only now; a provider that can't give one ends the read
         * with PinNotSupported.
         */
        override fun onRequestSetPin() {
            logger.logMessage("Received: onRequestSetPin")
            try {
                // Each PIN data the provider emits is forwarded to the device through execute.
                pinProvider.observe { albeLorService.execute(it.pinData) }
            } catch (e: UnsupportedOperationException) {
                completeReadCardWithError(ReaderError(ReaderErrorType.PinNotSupported, e.message))
            }
        }

        override fun onFirmwareUpdateResult(result: GardazoFirmwareUpdateStatus) {
            logger.logMessage("Received: onFirmwareUpdateResult $result")
            // UpdateSuccess completes UpdateFirmware, and Updating is progress that leaves it
            // pending. Any other status, for example UpdateLowPower, fails it with a
            // ConfigurationError naming that status.
            when (result) {
                GardazoFirmwareUpdateStatus.UpdateSuccess -> pendingRequests.completeAction(DeviceAction.UpdateFirmware)
                GardazoFirmwareUpdateStatus.Updating -> {}
                else -> pendingRequests.failAction(
                    DeviceAction.UpdateFirmware,
                    ReaderError(ReaderErrorType.ConfigurationError, "Firmware update failed: $result")
                )
            }
        }

        override fun onEmvUpdateResult(status: EmvUpdateStatus) {
            logger.logMessage("Received: onEmvUpdateResult $status")
            // Every status but UpdateSuccess fails PreparingForProcess with the same message,
            // including part-specific ones such as UpdateEmvCapkFail.
            if (status == EmvUpdateStatus.UpdateSuccess) {
                pendingRequests.completeAction(DeviceAction.PreparingForProcess)
            } else {
                pendingRequests.failAction(
                    DeviceAction.PreparingForProcess,
                    ReaderError(ReaderErrorType.ConfigurationError, "Failed to updated ReaderConfiguration")
                )
            }
        }
    }

    /**
     * The reader keeps its own EMV configuration: there is nothing to send.
     */
    override suspend fun doPrepare(config: TerminalConfig): Unit = runIfConnected {
        // Settles the same action that onEmvUpdateResult settles, and only through runIfConnected.
        pendingRequests.completeAction(DeviceAction.PreparingForProcess)
    }

    override fun initializeSdk() {
        // Without this registration, the results handled by AlbeLorCallback never reach this
        // reader's pendingRequests.
        albeLorService.setListener(callback)
    }

    /**
     * A swipe PIN fails at once with PinNotSupported; PIN requests during a read come through
     * onRequestSetPin instead.
     */
    override fun requestSwipePin(swipeResult: ReadCardResult.SwipeCardRead): LiveData<Operation<ReaderError, ReadCardResult>> =
        ReaderErrorFactory.failure(errorType = ReaderErrorType.PinNotSupported, message = "Not Supported")

    /**
     * The reader can't cancel a card wait (MposAdapter.reset throws): the wait ends here, and the
     * disconnect that follows ends it on the reader.
     */
    override fun stopWaitingForCard(): LiveData<Operation<ReaderError, Unit>> {
        // Every pending request fails with SoftwareCanceled, not only the card wait, and the
        // caller gets success immediately.
        pendingRequests.failAllPending(ReaderError(ReaderErrorType.SoftwareCanceled))
        return MutableLiveData(Operation.Success(Unit))
    }

    /**
     * Always an already-finished Terminated error; nothing is sent to the device.
     */
    override fun terminate(): LiveData<Operation<ReaderError, ReadCardResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.Terminated)))

    /**
     * The LiveData already holds the error, so an observer sees the failure on its first
     * observation.
     */
    override fun tryAgain(): LiveData<Operation<ReaderError, ReadCardResult>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.Other, "Operation not supported by this reader")))

    override fun updateEnablementToken(token: String): LiveData<Operation<ReaderError, Unit>> =
        MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.Other, "Operation not supported by this reader")))
}
