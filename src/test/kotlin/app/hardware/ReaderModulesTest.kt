package app.hardware

import app.device2.ConnectionStrength
import app.device2.DeviceId
import app.device2.DeviceType
import app.device2.NormalDevice
import app.logging.LogContextFactory
import app.logging.Logger
import app.pin.PinEvent
import app.pin.PinProvider
import app.reader.ReaderInstaller
import app.reader.pos.CardReaderFactory
import app.scanner.ScannerInstaller
import app.syvonor.BinAmountChecker
import app.syvonor.BinTable
import app.time.Clock
import com.ixvaza.reader.qpos.hardware.QposHardwareReaderNormal
import device.magicpos.AlbeLorModule
import device.magicpos.AlbeLorReaderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import money.MoneyConverter
import money.format.MoneyFormatter
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pin.PinDecider
import pos.device.AlbeLorCardReader
import java.util.Locale

/** The QPOS and Albelor Koin modules that init installs: each gives its installer in both roles and a reader for its devices. */
@RunWith(RobolectricTestRunner::class)
class ReaderModulesTest {
    /**
     * Without stopKoin, the next test's startKoin would find Koin already started.
     */
    @After
    fun stop() = stopKoin()

    /**
     * Qualifiers are part of each definition's key, so a lookup for Clock under CLOCK_SYSTEM_CLOCK
     * or for PinDecider under BinAmountChecker finds only these definitions.
     */
    private fun start(readerModule: Module): Koin = startKoin {
        androidContext(RuntimeEnvironment.getApplication())
        modules(module {
            single { LogContextFactory(object : Logger {
                override val isEnabled = false
                override fun log(level: Int, tag: String, message: String) {}
            }) }
            // Unconfined runs coroutines on the calling thread until they first suspend.
            single<CoroutineScope> { CoroutineScope(Dispatchers.Unconfined) }
            single<Clock>(named("CLOCK_SYSTEM_CLOCK")) { object : Clock { override fun now() = DateTime.now() } }
            single<PinDecider>(TypeQualifier(BinAmountChecker::class)) { BinAmountChecker(BinTable()) }
            single<MoneyConverter> { MoneyFormatter(Locale.US) }
        }, app.di2.AppModule.module, readerModule)
    }.koin

    /**
     * Every device shares one id and name; only the type differs between the QPOS and Albelor
     * checks.
     */
    private fun device(type: DeviceType) = NormalDevice(DeviceId("00:11:22:33:44:55"), "READER", type, ConnectionStrength(1))

    @Test
    fun theQposModuleGivesItsInstallerAndItsReader() {
        val koin = start(AppModule.createModule(null))
        // getAll returns every match, so the single-element lists also show that no other
        // installer is bound under either role.
        assertEquals(listOf(QposInstaller::class), koin.getAll<ReaderInstaller>().map { it::class })
        assertEquals(listOf(QposInstaller::class), koin.getAll<ScannerInstaller>().map { it::class })
        val factory = koin.get<CardReaderFactory>()
        assertTrue(factory.createReader(device(DeviceType.Qpos)) is QposHardwareReaderNormal)
        // supports is false for a device of the other module's type.
        assertEquals(false, factory.supports(device(DeviceType.AlbeLor)))
    }

    @Test
    fun theAlbelorModuleGivesItsInstallerAndItsReader() {
        val koin = start(AlbeLorModule.createModule(object : PinProvider {
            // observe throws, so the test passes only while none of these lookups observes pins.
            override fun observe(callback: (PinEvent) -> Unit) = throw UnsupportedOperationException()
        }))
        assertEquals(listOf("AlbeLorInstaller"), koin.getAll<ReaderInstaller>().map { it::class.simpleName })
        assertEquals(listOf("AlbeLorInstaller"), koin.getAll<ScannerInstaller>().map { it::class.simpleName })
        val factory = koin.get<AlbeLorReaderFactory>()
        assertTrue(factory.createReader(device(DeviceType.AlbeLor)) is AlbeLorCardReader)
        assertEquals(false, factory.supports(device(DeviceType.Qpos)))
    }
}
