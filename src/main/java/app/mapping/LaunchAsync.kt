package app.mapping

import android.os.Handler
import android.os.Looper

/**
 * Runs an action of the internal transaction on the main thread after the SDK caller returns, so
 * the caller is not blocked; its exceptions are rethrown in their SDK form ([invokeUnchecked]).
 */
fun launchAsync(action: () -> Unit) {
    // A new Handler per call, but all post to the main looper, so actions run in posting order.
    Handler(Looper.getMainLooper()).post { invokeUnchecked(action) }
}
