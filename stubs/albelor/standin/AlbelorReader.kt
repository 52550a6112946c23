// Stand-in for the Albelor reader device, at the far end of the Bluetooth (RFCOMM) link from the
// Albelor SDK (com.albelor.xpos): it reads the SDK's request frames (02 | sequence | INS | P1 |
// data length, low byte first | data | XOR of all before) and answers each as the reader does, in
// the layout the SDK's parsers read (02 | status 24 | INS | P1 | length | result 00 | field count |
// fields, each length low first and value | XOR), from the card it presents (standin.Presented.card):
// device info, the card poll, swipe tracks, contactless data, the EMV steps (application choice,
// PIN, online request) and the outcome of the host's answer.
package albelor.standin

import standin.CardHex
import standin.Presented
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

/**
 * The reader named [name] at [address], serving one link. What it does, command by command:
 * - 34/65 device info: model, name, id (the address's hex digits), battery "100", "NOT CHARGING",
 *   no USB, firmware [FIRMWARE], hardware [HARDWARE];
 * - 34/05 and 34/02 the card poll: the presented card is found when the poll's entry bits (insert
 *   1, tap 2, swipe 4) take its kind; with no bits (is a card there?) only a chip under way counts;
 * - 74/45 the trade: a chip is told to go on with EMV ("READING CARD"); a tap is read at once: its
 *   EMV data for the first application, the encrypted track 2 equivalent (C2) and its KSN (C0);
 * - 34/01, 34/11, 34/15 the swipe: tracks 1 and 2 as text, then each encrypted under a track KSN;
 * - 74/45 the EMV steps: the application list when the card has several (0x3451), the PIN when it
 *   has one (0x3447; the block, 0xB4/47, must be the ISO-0 block of the card's PIN, else the card
 *   declines), then the online request (09) with the card's data, the PIN block encrypted under a
 *   PIN KSN (C7, C1) and the ARQC;
 * - 74/48 the host's answer: approved (TC) when its 8A is "00" (text), else declined (AAC);
 * - 16/30 the last read's data under the asked tags: in the clear (mode 0) or encrypted under a
 *   fresh KSN (mode 1);
 * - 11/41 a work key: taken; 34/64 the POS info.
 * A frame it doesn't model gets no answer, as from a reader that doesn't know the command.
 */
class AlbelorReader(private val name: String, private val address: String) {

    private enum class Step { NONE, CHIP, APP, PIN, ONLINE }

    private var step = Step.NONE
    private var card: AlbelorCard? = null
    private var app: Pair<String, String>? = null
    private var emvData = LinkedHashMap<String, String>()
    private var pinBlock = ""
    private var amount = "0".repeat(12)
    private var cashback = "0".repeat(12)
    private var currency = "0000"
    private var transactionType = "00"
    private var date = "000101"
    private var time = "000000"
    private var ksnCounter = 0
    private val atcs = HashMap<String, Int>()

    /** Serves the link on a thread of its own while [open] holds; see [serve]. */
    fun start(input: InputStream, output: OutputStream, open: () -> Boolean = { true }): Thread =
        thread(isDaemon = true, name = "albelor-reader $address") { serve(input, output, open) }

    /** Reads request frames from [input] and writes each one's answer to [output], while [open] holds. */
    fun serve(input: InputStream, output: OutputStream, open: () -> Boolean = { true }) {
        var pending = ByteArray(0)
        try {
            while (open()) {
                val available = input.available()
                if (available == 0) {
                    Thread.sleep(2)
                    continue
                }
                val chunk = ByteArray(available)
                pending += chunk.copyOf(input.read(chunk))
                while (true) {
                    val start = pending.indexOf(STX)
                    pending = if (start < 0) ByteArray(0) else pending.copyOfRange(start, pending.size)
                    if (pending.size < 6) break
                    val total = (pending[4].toInt() and 0xFF) + (pending[5].toInt() and 0xFF) * 256 + 7
                    if (pending.size < total) break
                    val frame = pending.copyOf(total)
                    pending = pending.copyOfRange(total, pending.size)
                    if (checksum(frame, total - 1) != frame[total - 1]) continue
                    answer(frame)?.let {
                        output.write(it)
                        output.flush()
                    }
                }
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        }
    }

    private fun answer(frame: ByteArray): ByteArray? {
        val ins = frame[2].toInt() and 0xFF
        val p1 = frame[3].toInt() and 0xFF
        val data = frame.copyOfRange(6, frame.size - 1)
        val body = when (ins shl 8 or p1) {
            0x3465 -> fields(
                ascii("SR"), ascii(name), CardHex.bytes(serial()), ascii("100"), ascii("NOT CHARGING"),
                byteArrayOf(0x30, 0), ascii(FIRMWARE), ascii(HARDWARE)
            )
            0x3405, 0x3415 -> fields(int4(0))
            0x3402 -> fields(int4(0), byteArrayOf(detect(data).toByte()))
            0x7445 -> trade(data) ?: return null
            0xB447 -> {
                pinBlock = CardHex.hex(data)
                return null
            }
            0x7448 -> hostAnswer(data) ?: return null
            0x3401 -> swipe()
            0x3411 -> encrypted(data)
            0x1630 -> tlvData(data)
            0x1141 -> fields()
            0x3464 -> listOf(ascii("PSAM" + serial().take(8)), CardHex.bytes(serial()), ascii("MERCHANT"), ascii("ALBELOR"))
                .fold(ByteArray(0)) { out, value -> out + byteArrayOf(value.size.toByte()) + value }
            else -> return null
        }
        return reply(ins, p1, body)
    }

    /** The entry bit of the presented card if the poll's bits take it; a bare poll asks for a chip under way. */
    private fun detect(data: ByteArray): Int {
        if (data.size < 4) return if (step != Step.NONE && card?.entryBit == 1) 1 else 0
        val presented = AlbelorCard(Presented.card)
        if (presented.entryBit and (data[3].toInt() and 0xFF) == 0) return 0
        card = presented
        return presented.entryBit
    }

    /** 74/45: the trade request (7 fields), its cancel (no field) or an EMV step (one field, its value). */
    private fun trade(data: ByteArray): ByteArray? {
        val values = values(data)
        return when {
            values.isEmpty() -> {
                step = Step.NONE
                null
            }
            values.size == 7 -> {
                takeTrade(values)
                val card = card ?: return null
                when (card.kind) {
                    "chip" -> {
                        step = Step.CHIP
                        fields(int4(0x3449), ascii("READING CARD"))
                    }
                    "contactless" -> contactless(card)
                    else -> fields(int4(0x3449), ascii("TRY ANOTHER INTERFACE"))
                }
            }
            else -> emvStep(littleEndian(values[0]))
        }
    }

    private fun takeTrade(values: List<ByteArray>) {
        val tags = runCatching { CardHex.parseTlv(CardHex.hex(values[4])).toMap() }.getOrDefault(emptyMap())
        amount = tags["9F02"] ?: amount
        transactionType = tags["9C"] ?: transactionType
        currency = tags["5F2A"] ?: currency
        cashback = "0".repeat(12)
        val clock = values[6]
        if (clock.size >= 7) {
            fun two(i: Int) = "%02d".format(clock[i].toInt() and 0xFF)
            val year = ((clock[0].toInt() and 0xFF) shl 8 or (clock[1].toInt() and 0xFF)) % 100
            date = "%02d".format(year) + two(2) + two(3)
            time = two(4) + two(5) + two(6)
        }
    }

    private fun contactless(card: AlbelorCard): ByteArray {
        step = Step.NONE
        val app = card.apps.firstOrNull() ?: return fields(int4(0x3449), ascii("TRY ANOTHER CARD"))
        emvData = emvData(card, app)
        return fields(int4(9), int4(2), tlv(emvData, EMV_TAGS), CardHex.bytes(emvData.getValue("C2")),
            CardHex.bytes(emvData.getValue("C0")))
    }

    private fun emvStep(value: Int): ByteArray? {
        val card = card ?: return null
        return when (step) {
            Step.CHIP -> when {
                card.apps.isEmpty() -> end(fields(int4(8)))
                card.apps.size > 1 -> {
                    step = Step.APP
                    val entries = card.apps.fold(ByteArray(0)) { out, (aid, label) ->
                        val aidBytes = CardHex.bytes(aid)
                        out + byteArrayOf(aidBytes.size.toByte()) + aidBytes + byteArrayOf(label.length.toByte()) + ascii(label)
                    }
                    fields(int4(0x3451), int4(card.apps.size), entries)
                }
                else -> choose(card, card.apps[0])
            }
            Step.APP -> card.apps.getOrNull(value)?.let { choose(card, it) } ?: end(fields(int4(8)))
            Step.PIN -> when (value) {
                0 -> if (pinBlock == card.pinBlock(card.pin)) online(card, pin = true) else end(fields(int4(2)))
                else -> online(card, pin = false)
            }
            else -> null
        }
    }

    private fun choose(card: AlbelorCard, app: Pair<String, String>): ByteArray {
        this.app = app
        pinBlock = ""
        return if (card.pin.isNotEmpty()) {
            step = Step.PIN
            fields(int4(0x3447))
        } else online(card, pin = false)
    }

    /** The online request; [pin]: the holder's PIN came, and goes to the host encrypted. */
    private fun online(card: AlbelorCard, pin: Boolean): ByteArray {
        step = Step.ONLINE
        emvData = emvData(card, app!!)
        val out = mutableListOf(int4(9), int4(1), tlv(emvData, EMV_TAGS), CardHex.bytes(emvData.getValue("C2")),
            CardHex.bytes(emvData.getValue("C0")))
        if (pin) {
            val pinKsn = ksn("pin")
            emvData["9F34"] = "420300"
            emvData["C7"] = CardHex.encrypt(pinBlock, pinKsn)
            emvData["C1"] = pinKsn
            out[2] = tlv(emvData, EMV_TAGS)
            out += CardHex.bytes(emvData.getValue("C7"))
            out += CardHex.bytes(pinKsn)
        } else if (card.pin.isNotEmpty()) {
            emvData["95"] = "0000080000"
            emvData["9F34"] = "1F0301"
            out[2] = tlv(emvData, EMV_TAGS)
        }
        return fields(*out.toTypedArray())
    }

    /** 74/48: the host's answer "01" + length + TLV; its 8A (text) decides. */
    private fun hostAnswer(data: ByteArray): ByteArray? {
        if (step != Step.ONLINE) return null
        val answer = values(data).firstOrNull()?.let { runCatching { CardHex.parseTlv(CardHex.hex(it)).toMap() }.getOrNull() }
        val arc = answer?.get("8A")?.let { CardHex.text(it) }
        val approved = arc == "00"
        emvData["8A"] = answer?.get("8A") ?: CardHex.asciiHex("Z3")
        emvData["9F27"] = if (approved) "40" else "00"
        emvData["9F26"] = CardHex.hex(CardHex.sha(emvData["9F27"], emvData["9F26"], arc)).take(16)
        val outcome = if (approved) 1 else 3
        return end(
            fields(int4(outcome), tlv(emvData, OUTCOME_TAGS), CardHex.bytes(emvData.getValue("C2")),
                CardHex.bytes(emvData.getValue("C0")), byteArrayOf(0, 0) + int4(outcome))
        )
    }

    /** 34/01: the magnetic stripe's tracks 1 and 2 as text, no track 3. */
    private fun swipe(): ByteArray {
        val card = card ?: AlbelorCard(Presented.card)
        return fields(int4(0), ascii(card.track1), ascii(card.track2), ByteArray(0))
    }

    /** 34/11: the data field of the request, encrypted under a fresh track KSN. */
    private fun encrypted(data: ByteArray): ByteArray {
        val plain = values(data).getOrNull(1) ?: ByteArray(0)
        val ksn = ksn("track")
        return fields(int4(0), CardHex.bytes(CardHex.encrypt(CardHex.hex(plain), ksn)), CardHex.bytes(ksn))
    }

    /** 16/30: mode, then the tag list; the last read's data under those tags and a KSN. */
    private fun tlvData(data: ByteArray): ByteArray {
        val mode = data.firstOrNull()?.toInt() ?: 0
        val tags = runCatching { CardHex.tags(CardHex.hex(data.copyOfRange(1, data.size))) }.getOrDefault(emptyList())
        val plain = CardHex.hex(tlv(emvData, tags))
        if (mode == 0) return fields(CardHex.bytes(plain), CardHex.bytes(emvData["C0"].orEmpty()))
        val ksn = ksn("data")
        return fields(CardHex.bytes(CardHex.encrypt(plain, ksn)), CardHex.bytes(ksn))
    }

    /** The card's EMV data for [app] and the trade's amount. */
    private fun emvData(card: AlbelorCard, app: Pair<String, String>): LinkedHashMap<String, String> {
        val atc = "%04X".format(atcs.merge(card.pan, 1, Int::plus))
        val unpredictable = CardHex.hex(CardHex.sha(card.pan, amount, date, time, atc)).take(8)
        val ksn = ksn("track")
        val data = linkedMapOf(
            "4F" to app.first, "50" to CardHex.asciiHex(app.second), "84" to app.first,
            "9F12" to CardHex.asciiHex(app.second), "5A" to CardHex.padF(card.pan), "57" to card.track2Equivalent,
            "5F20" to CardHex.asciiHex(card.name), "5F24" to card.expiryDate, "5F30" to "0" + card.serviceCode,
            "5F34" to "01", "82" to "1980", "9F02" to amount, "9F03" to cashback, "5F2A" to currency, "9A" to date,
            "9F21" to time, "9C" to transactionType, "9F36" to atc, "9F37" to unpredictable, "95" to "0000000000",
            "9B" to "E800", "9F34" to "1F0302", "9F27" to "80", "9F33" to "E0F8C8", "9F35" to "22",
            "9F1E" to CardHex.asciiHex(serial().take(8)), "C4" to CardHex.asciiHex(card.maskedPan), "C0" to ksn,
            "C2" to CardHex.encrypt(card.track2Equivalent, ksn)
        )
        data["9F26"] = CardHex.hex(CardHex.sha(card.pan, card.expiry, amount, currency, date, unpredictable, atc)).take(16)
        return data
    }

    /** The end of the card's part: the chip is taken out. */
    private fun end(answer: ByteArray): ByteArray {
        step = Step.NONE
        return answer
    }

    /** A KSN of this reader's key set for [use], its counter moving on with each use. */
    private fun ksn(use: String) = "FFFF" + CardHex.hex(CardHex.sha(address, use)).take(11) + "%05X".format(++ksnCounter)

    private fun serial() = address.filter { it.isLetterOrDigit() }.uppercase().let { if (it.length % 2 == 1) "0$it" else it }

    private fun tlv(data: Map<String, String>, tags: List<String>): ByteArray =
        CardHex.bytes(tags.mapNotNull { t -> data[t]?.let { CardHex.tlv(t, it) } }.joinToString(""))

    private companion object {
        const val STX: Byte = 0x02
        const val FIRMWARE = "2.5.1"
        const val HARDWARE = "1.0.0"

        /** The tags of the card data the reader hands over with a read. */
        val EMV_TAGS = listOf(
            "4F", "50", "84", "9F12", "5A", "57", "5F20", "5F24", "5F30", "5F34", "82", "9F02", "9F03", "5F2A",
            "9A", "9F21", "9C", "9F36", "9F37", "95", "9B", "9F34", "9F27", "9F26", "9F33", "9F35", "9F1E", "C4"
        )

        /** The tags of the outcome. */
        val OUTCOME_TAGS = listOf("9F26", "9F27", "8A", "95", "9B", "9F36")

        fun ascii(text: String) = text.toByteArray(Charsets.US_ASCII)

        /** A 4-byte little-endian int. */
        fun int4(value: Int) = ByteArray(4) { (value shr (8 * it)).toByte() }

        fun littleEndian(bytes: ByteArray) = bytes.foldIndexed(0) { i, sum, b -> sum or ((b.toInt() and 0xFF) shl (8 * i)) }

        fun checksum(bytes: ByteArray, length: Int): Byte = (0 until length).fold(0) { x, i -> x xor bytes[i].toInt() }.toByte()

        /** The field count and fields (length low first, value) of an answer or request body. */
        fun fields(vararg values: ByteArray): ByteArray = values.fold(byteArrayOf(values.size.toByte())) { out, v ->
            out + byteArrayOf(v.size.toByte(), (v.size shr 8).toByte()) + v
        }

        /** The values of a body in [fields]' layout. */
        fun values(body: ByteArray): List<ByteArray> {
            val out = mutableListOf<ByteArray>()
            if (body.isEmpty()) return out
            var at = 1
            repeat(body[0].toInt() and 0xFF) {
                if (at + 2 > body.size) return out
                val length = (body[at].toInt() and 0xFF) + (body[at + 1].toInt() and 0xFF) * 256
                at += 2
                if (at + length > body.size) return out
                out += body.copyOfRange(at, at + length)
                at += length
            }
            return out
        }

        /** An answer frame: status 24 (success), the request's INS and P1, result 00, then [body]. */
        fun reply(ins: Int, p1: Int, body: ByteArray): ByteArray {
            val data = byteArrayOf(0) + body
            val frame = byteArrayOf(STX, 0x24, ins.toByte(), p1.toByte(), data.size.toByte(), (data.size shr 8).toByte()) +
                data + byteArrayOf(0)
            frame[frame.size - 1] = checksum(frame, frame.size - 1)
            return frame
        }
    }
}
