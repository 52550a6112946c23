package app.selderix.pin

import logger.Logger
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import app.card.reader.ServiceConnection2
import app.card.reader.SmartPosPrinter
import app.card.reader.SelderixDeviceServiceConnector
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.modules2.KoinPlugin
import app.emv.toBundle
import pin.dialog.SelderixConfiguration

/**
 * Entry points for the Selderix integration. [createModuleRegistrar] returns the
 * module registrar; [createSdk] builds a [SmartPosPrinter] with a logcat-backed
 * [Logger].
 */
object SelderixSdkFactory {

    /** Creates a [ModuleRegistrar] that adds the Selderix module. */
    fun createModuleRegistrar(selderixConfiguration: SelderixConfiguration): KoinPlugin =
        ModuleRegistrar(selderixConfiguration)

    /** Creates a fully-configured [SmartPosPrinter] with a logcat logger. */
    internal fun createSdk(context: Context): SmartPosPrinter {
        // The connector and the printer share one LogContextFactory, so both log through the same
        // logcat logger.
        val logContextFactory = LogContextFactory(LogcatLogger())
        val connector = SelderixDeviceServiceConnector(context, logContextFactory)
        // Built by hand, without SelderixModule, so this path needs no registered definitions.
        return SmartPosPrinter(
            connection = ServiceConnection2(connector),
            logContextFactory = logContextFactory,
            bitmapFactory = BitmapFactory(),
            bitmapFormatFactory = Map<String, Any>::toBundle
        )
    }

    /**
     * Always enabled. Levels outside the five LogLevel values are dropped without logging.
     */
    private class LogcatLogger : Logger {
        override val isEnabled: Boolean
            get() = true

        override fun log(level: Int, tag: String, message: String) {
            when (level) {
                LogLevel.Error.level -> Log.e(tag, message)
                LogLevel.Warn.level -> Log.w(tag, message)
                LogLevel.Info.level -> Log.i(tag, message)
                LogLevel.Debug.level -> Log.d(tag, message)
                LogLevel.Verbose.level -> Log.v(tag, message)
                else -> return
            }
        }
    }
}
