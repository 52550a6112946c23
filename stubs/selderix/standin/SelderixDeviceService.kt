// Stand-in for the smart-POS terminal's device service: the app of package
// com.selderix.smartpos.deviceservice that the reader, the scanner and the printer bind by action
// com.selderix.smartpos.device_service, here an in-process Service whose binder is the
// IDeviceService the app turns it into (IDeviceService.Stub.asInterface). Its devices: the card
// reader and EMV kernel (Emv.kt), the pinpad (Pinpad.kt), the printer (Printer.kt), and the LEDs,
// the beeper, the device info and the card slot below. They answer from the card that
// standin.Presented.card names, as the terminal would.
// All device callbacks come from one terminal thread, as binder callbacks come from binder threads.
// Under Robolectric nothing resolves the bind by itself: the start registers the binder for the
// service's intent (README "The start").
package selderix.standin

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.selderix.smartpos.deviceservice.aidl.IBeeper
import com.selderix.smartpos.deviceservice.aidl.IDeviceInfo
import com.selderix.smartpos.deviceservice.aidl.IDeviceService
import com.selderix.smartpos.deviceservice.aidl.IInsertCardReader
import com.selderix.smartpos.deviceservice.aidl.ILed
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class SelderixDeviceService : Service() {
    private val binder = DeviceService()

    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        const val ACTION = "com.selderix.smartpos.device_service"
        const val PACKAGE = "com.selderix.smartpos.deviceservice"

        /** The device-service app's version name, as the package manager reports it. */
        const val VERSION_NAME = "1.0.0"
        const val SERIAL_NO = "91000000001"
        const val HARDWARE_VERSION = "I9100-V1.0"
        const val FIRMWARE_VERSION = "I9100-FW-1.0.0"
    }
}

/** The terminal thread: every device callback runs on it, one after another. */
internal val terminal: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
    Thread(task, "selderix-terminal").apply { isDaemon = true }
}

/** Runs [block] on the terminal thread; a failure in the app's callback is printed, not lost. */
internal fun post(block: () -> Unit) {
    terminal.execute {
        try {
            block()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

private class DeviceService : IDeviceService.Stub() {
    private val emv = Emv()
    private val pinpad = Pinpad()
    private val printer = Printer()

    /** The LEDs that are lit, by id (aidl.led.Constant.Light). */
    private val lit = mutableSetOf<Int>()

    private val led = object : ILed.Stub() {
        override fun turnOn(led: Int) {
            synchronized(lit) { lit += led }
        }

        override fun turnOff(led: Int) {
            synchronized(lit) { lit -= led }
        }
    }

    private val beeper = object : IBeeper.Stub() {
        override fun startBeep(msec: Int) {
            // the beep sounds; nothing to keep
        }
    }

    private val deviceInfo = object : IDeviceInfo.Stub() {
        override fun getSerialNo() = SelderixDeviceService.SERIAL_NO

        override fun getHardwareVersion() = SelderixDeviceService.HARDWARE_VERSION

        override fun getFirmwareVersion() = SelderixDeviceService.FIRMWARE_VERSION
    }

    /** A chip card is in the slot from its power-up until its transaction ends or is aborted. */
    private val insertCardReader = object : IInsertCardReader.Stub() {
        override fun isCardIn() = emv.cardInSlot
    }

    override fun getBeeper(): IBinder = beeper

    override fun getDeviceInfo(): IBinder = deviceInfo

    override fun getEmv(): IBinder = emv

    override fun getInsertCardReader(): IBinder = insertCardReader

    override fun getLed(): IBinder = led

    override fun getPinpad(kapId: Int): IBinder = pinpad

    override fun getPrinter(): IBinder = printer
}
