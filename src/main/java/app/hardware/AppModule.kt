/*
 * Builds the Koin module that wires the QPOS card reader stack: the reader factory, the installer,
 * the device adapter and the Bluetooth service. Factory definitions produce a new instance on each
 * lookup, while QPOSService is kept as a single instance in Bluetooth mode. A PinTextStore
 * supplied by the caller overrides the default one.
 */
package app.hardware

import android.os.Handler
import android.os.Looper
import app.reader.pos.CardReaderFactory as QposReaderFactory
import app.reader.pos.PinTextStore
import app.reader.pos.PosDevice
import app.reader.pos.ResourceDisplayNameProvider as DefaultPinTextStore
import app.syvonor.BinAmountChecker
import app.pos.listener.QposAdapter
import app.pos.listener.QposServiceAdapter
import app.reader.ReaderInstaller
import app.viewmodel3.ScannerInstaller
import com.gardazo.xpos.QPOSService
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import pin.PinDecider
import org.koin.dsl.binds
import org.koin.dsl.module
import payment.card.PaymentCard

object AppModule {

    fun createModule(installer: PinTextStore?): Module {
        return module {
            factory { PaymentCard() }
            // With a null installer, a default store built from the Android context is created on
            // each lookup; otherwise the caller's store is returned every time.
            factory<PinTextStore> {
                installer ?: DefaultPinTextStore(androidContext())
            }
            factory {
                QposReaderFactory(
                    posService = get(),
                    coroutineScope = get(),
                    logContextFactory = get(),
                    clock = get(named("CLOCK_SYSTEM_CLOCK")),
                    pinDecider = get<PinDecider>(TypeQualifier(BinAmountChecker::class))
                )
            }
            // Registered under its own type qualifier and bound to ReaderInstaller and
            // ScannerInstaller, so a lookup of either type resolves to this definition.
            factory(TypeQualifier(QposInstaller::class)) {
                QposInstaller(get(), get(), get(), get())
            } binds arrayOf(ReaderInstaller::class, ScannerInstaller::class)
            factory<PosDevice> {
                // The handler is tied to the main looper, so work posted through it runs on the
                // main thread.
                QposAdapter(
                    qposService = get(),
                    qposPinTexts = get(),
                    logContextFactory = get(),
                    moneyConverter = get(),
                    mHandler = Handler(Looper.getMainLooper()),
                )
            }
            factory<QposServiceAdapter> { QposServiceAdapter(get(), androidContext()) }
            single<QPOSService> {
                QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH)
            }
        }
    }


}
