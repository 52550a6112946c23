/*
 * Turns binders from the injected IDeviceService into the app's device abstractions. Each property
 * asks the service for one binder, converts it to its AIDL interface through getBinderInterface
 * with the matching Stub.asInterface, and wraps the result in an adapter that shares the client's
 * LogContextFactory. Failures while converting a binder surface as BinderException.
 */
package device.service

import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import app.emv.BeeperAdapter
import app.emv.DeviceInfoAdapter
import app.emv.EmvAdapter
import app.emv.LedAdapter
import app.emv.PinpadAdapter
import app.emv.PrinterAdapter
import app.logging.LogContextFactory
import com.selderix.smartpos.deviceservice.aidl.IBeeper
import com.selderix.smartpos.deviceservice.aidl.IDeviceInfo
import com.selderix.smartpos.deviceservice.aidl.IDeviceService
import com.selderix.smartpos.deviceservice.aidl.IEMV
import com.selderix.smartpos.deviceservice.aidl.IInsertCardReader
import com.selderix.smartpos.deviceservice.aidl.ILed
import com.selderix.smartpos.deviceservice.aidl.IPinpad
import com.selderix.smartpos.deviceservice.aidl.IPrinter
import app.api.Led
import app.api.Pinpad
import app.api.Printer
import emvservice.EmvService
import device.cardreader.InsertCardReaderAdapter

class DeviceServiceClient(
    private val deviceService: IDeviceService,
    private val logContextFactory: LogContextFactory
) {
    /**
     * Unchecked exception that carries only the message of the failure it replaces; the original
     * exception is not kept as its cause.
     */
    class BinderException(message: String?) : RuntimeException(message)

    /**
     * Returns factory(binder) for a non-null binder. A null binder raises BinderException with a
     * fixed message. A RemoteException, SecurityException or NullPointerException thrown by the
     * factory has its stack trace printed and is rethrown as BinderException with the same
     * message. Any other exception passes through unchanged.
     */
    fun <T : IInterface> getBinderInterface(binder: IBinder?, factory: (IBinder) -> T): T {
        return try {
            if (binder == null)
                throw  BinderException("Binder Is NULL")
            else
                factory(binder)
        } catch (e: RemoteException) {
            e.printStackTrace()
            throw  BinderException(e.message)
        } catch (e: SecurityException) {
            e.printStackTrace()
            throw  BinderException(e.message)
        } catch (e: NullPointerException) {
            e.printStackTrace()
            throw  BinderException(e.message)
        }
    }

    /**
     * Each property fetches a fresh binder from the device service and wraps it in a new adapter on
     * every read.
     */
    val beeper: Beeper get() {
        // This service call sits outside getBinderInterface, so an exception from it is not
        // converted to BinderException.
        val beeperBinder = deviceService.beeper
        val beeper = getBinderInterface(beeperBinder, IBeeper.Stub::asInterface)
        return BeeperAdapter(beeper, logContextFactory)
    }

    val deviceInfo: DeviceInfo get() {
        val deviceInfoBinder = deviceService.deviceInfo
        val deviceInfo = getBinderInterface(deviceInfoBinder, IDeviceInfo.Stub::asInterface)
        return DeviceInfoAdapter(deviceInfo, logContextFactory)
    }

    val emv: EmvService get() {
        val emvBinder = deviceService.emv
        val emv = getBinderInterface(emvBinder, IEMV.Stub::asInterface)
        return EmvAdapter(emv, logContextFactory)
    }

    val insertCardReader: CardDetector get() {
        val insertCardReaderBinder = deviceService.insertCardReader
        val insertCardReader = getBinderInterface(insertCardReaderBinder, IInsertCardReader.Stub::asInterface)
        return InsertCardReaderAdapter(insertCardReader, logContextFactory)
    }

    val led: Led get() {
        val ledBinder = deviceService.led
        val led = getBinderInterface(ledBinder, ILed.Stub::asInterface)
        return LedAdapter(led, logContextFactory)
    }

    val pinpad: Pinpad get() {
        // The other properties read a service property, but the pinpad binder comes from getPinpad
        // with argument 0.
        val pinpadBinder = deviceService.getPinpad(0)
        val pinpad = getBinderInterface(pinpadBinder, IPinpad.Stub::asInterface)
        return PinpadAdapter(pinpad, logContextFactory)
    }

    val printer: Printer get() {
        val printerBinder = deviceService.printer
        val printer = getBinderInterface(printerBinder, IPrinter.Stub::asInterface)
        return PrinterAdapter(printer, logContextFactory)
    }
}
