package start

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays the Dart side of the app against the engine's messenger: calls methods on channels, listens
 * to event channels and hears their events, as Flutter's Dart code does. It runs on the main
 * thread and lets the main looper run while it waits.
 */
class DartSide(private val messenger: DartExecutor, private val onEvent: (String, Any?) -> Unit = { _, _ -> }) {
    /** Every event heard so far, as channel and message ["success", event] / ["error", …] / null. */
    val events = mutableListOf<Pair<String, Any?>>()

    init {
        // Each event is recorded before onEvent runs, so onEvent already finds it in events.
        messenger.setDartListener { channel, message ->
            events += channel to message
            onEvent(channel, message)
        }
    }

    /** Calls a method and waits for its reply: ["success", value], ["error", code, message, details] or null. */
    fun call(channel: String, method: String, arguments: Any? = null, timeout: Duration = Duration.ofSeconds(60)): List<Any?>? {
        // A private sentinel, because a null reply (notImplemented) is a real answer.
        var reply: Any? = NO_REPLY
        messenger.dispatch(channel, MethodCall(method, arguments)) { reply = it }
        // The reply comes on the main looper, so the looper must run while this waits; check
        // throws when nothing came in time.
        runUntil(timeout) { reply !== NO_REPLY }
        check(reply !== NO_REPLY) { "no reply to $method on $channel within $timeout" }
        @Suppress("UNCHECKED_CAST")
        return reply as List<Any?>?
    }

    fun listen(channel: String) = call(channel, "listen")

    /** Where the next wait starts looking: just past the event that the last wait found. */
    private var waited = 0

    /**
     * Waits for an event on the channel whose text holds [text], among those that came since the
     * last wait's event (one may have come with a call's reply); false when none came in time.
     */
    fun waitFor(channel: String, text: String = "", timeout: Duration = Duration.ofSeconds(60)): Boolean {
        var found = -1
        runUntil(timeout) {
            // Only events after the last found one are searched, so one event never satisfies two
            // waits; an empty text matches any event on the channel.
            found = (waited until events.size).firstOrNull {
                events[it].first == channel && describe(events[it].second).contains(text)
            } ?: -1
            found >= 0
        }
        // On a timeout waited stays put, so a later wait still sees events that came meanwhile.
        if (found >= 0) waited = found + 1
        return found >= 0
    }

    /**
     * Lets the main looper run, its clock following real time, and the radio be heard (Radio),
     * until [done] or the timeout.
     */
    fun runUntil(timeout: Duration, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeout.toNanos()
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            // Runs what is due now, before the condition is checked.
            looper.idle()
            Radio.deliver()
            if (done()) return true
            // The deadline is checked only after done(), so a condition met on the last pass still
            // counts.
            if (System.nanoTime() > end) return false
            // The sleep lets other threads, such as a reader's, work; idleFor then moves the
            // looper's clock by the same 10 ms, so posted delays pass roughly in real time.
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(10))
        }
    }

    companion object {
        private val NO_REPLY = Any()

        /** A reply or an event as a line: the value, or "error CODE: message", or "notImplemented". */
        fun describe(message: Any?): String = when {
            message == null -> "notImplemented"
            // Any other list is read as tag, code, message.
            message is List<*> && message[0] == "success" -> text(message[1])
            message is List<*> -> "error ${message[1]}: ${message[2]}"
            else -> text(message)
        }

        private fun text(value: Any?): String = when (value) {
            is String -> value
            is ByteArray -> "${value.size} bytes"
            else -> JSONObject.wrap(value).toString()
        }
    }
}
