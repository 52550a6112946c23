/*
 * Routes Koin log messages to Android Logcat under the "[Koin]" tag, choosing the Log method from
 * the message level; any level not listed is logged as an error.
 */
package app.logging2

import android.util.Log
import org.koin.core.logger.Level
import org.koin.core.logger.Logger

internal class AndroidKoinLogger(level: Level) : Logger(level) {
    override fun display(level: Level, msg: String) {
        when (level) {
            Level.DEBUG -> Log.d(TAG, msg)
            Level.INFO -> Log.i(TAG, msg)
            Level.ERROR -> Log.e(TAG, msg)
            Level.WARNING -> Log.w(TAG, msg)
            else -> Log.e(TAG, msg)
        }
    }

    companion object {
        private const val TAG = "[Koin]"
    }
}
