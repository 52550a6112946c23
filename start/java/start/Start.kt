package start

import android.bluetooth.BluetoothAdapter
import com.dalraria.fudo_mobile_app_v3.MainActivity
import gateway.standin.GatewayStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Presented
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** The event channels that the Dart side listens to from the start. */
val EVENT_CHANNELS = listOf("scanner", "transaction", "device", "printer", "log").map { "com.dalraria.fudo.ixvaza.$it" }

/**
 * A start script: the Dart side's calls in order, the waits between them, the card that the
 * readers present and the Bluetooth devices in reach (README "The start").
 */
class Script(val lines: List<String>) {
    /** The card the readers present: key=value pairs of its `card` line. */
    val card: Map<String, String> = lines.filter { it.startsWith("card ") }
        .flatMap { it.removePrefix("card ").trim().split(Regex("\\s+")) }
        .associate { it.substringBefore('=') to it.substringAfter('=', "") }

    /** The Bluetooth devices in reach: name, address and signal of each `device` line. */
    val devices: List<List<String>> = lines.filter { it.startsWith("device ") }
        .map { it.removePrefix("device ").trim().split(Regex("\\s+")) }

    /** Plays the calls and waits against the Dart side; every reply and event is printed. */
    fun play(dart: DartSide, baseDir: File) {
        // Lines are trimmed; blank, card, device and unknown lines do nothing here.
        for (line in lines.map { it.trim() }) {
            // With limit 4 a call's argument, the fourth word on, stays whole, spaces and all.
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> {
                    // call CHANNEL METHOD [ARGUMENT].
                    val argument = argument(words.getOrNull(3), baseDir)
                    val reply = dart.call(words[1], words[2], argument)
                    println("${words[1]}.${words[2]} -> ${DartSide.describe(reply)}")
                }
                "bluetooth" -> shadowOf(BluetoothAdapter.getDefaultAdapter())
                    .setState(if (words[1] == "off") BluetoothAdapter.STATE_OFF else BluetoothAdapter.STATE_ON)
                "wait" -> {
                    // wait CHANNEL [SECONDS] [TEXT]: SECONDS defaults to 60 but must be a number,
                    // so a TEXT needs SECONDS before it; a timeout is printed and the script goes
                    // on.
                    val seconds = words.getOrNull(2)?.toLong() ?: 60
                    if (!dart.waitFor(words[1], words.getOrNull(3) ?: "", Duration.ofSeconds(seconds))) {
                        println("wait ${words[1]} timed out")
                    }
                }
            }
        }
    }

    companion object {
        /** A call's argument: JSON (objects as Maps), `text REST` as a String, `bytes FILE` as bytes. */
        fun argument(text: String?, baseDir: File): Any? = when {
            text == null -> null
            text.startsWith("text ") -> text.removePrefix("text ")
            // The file is read relative to the script's folder.
            text.startsWith("bytes ") -> File(baseDir, text.removePrefix("bytes ").trim()).readBytes()
            else -> plain(JSONTokener(text).nextValue())
        }

        /**
         * JSON objects and arrays become Maps and Lists, recursively, and JSONObject.NULL becomes
         * null, so the argument holds plain values.
         */
        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}

/** MainActivity under Robolectric, as Flutter starts it, with the script of `start.script` played against it. */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun play() {
        val file = File(System.getProperty("start.script"))
        val gateway = GatewayStandIn(Integer.getInteger("gateway.port", 0))
        val script = Script(file.readLines().map { it.replace("\$GATEWAY", gateway.baseUrl) })
        // Set before the activity starts, so the first scan and read already see the script's card
        // and devices.
        Presented.card = script.card
        Presented.devices = script.devices
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!.dartExecutor) { channel, message ->
            println("event ${channel.substringAfterLast('.')} ${if (message == null) "endOfStream" else DartSide.describe(message)}")
        }
        // Every event channel is listened to before the script's first line.
        EVENT_CHANNELS.forEach { dart.listen(it) }
        script.play(dart, file.absoluteFile.parentFile)
        gateway.close()
    }
}

/** The start: `java start.StartKt SCRIPT` (README "The start"). */
fun main(args: Array<String>) {
    // Passed as a system property because JUnitCore runs the test class with no arguments.
    System.setProperty("start.script", args[0])
    val result = JUnitCore().run(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // Exit code 0 only when the run passed; each failure's trace goes to stderr.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
