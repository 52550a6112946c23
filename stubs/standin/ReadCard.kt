// Stand-in support, no host of its own: what the reader stand-ins (QPOS, Albelor) read alike from
// the presented card (standin.Presented.card): its fields, applications, masked PAN and PIN block.
package standin

/** The presented card as a reader reads it: kind, pan, expiry (YYMM), pin, name, service code, apps. */
internal open class ReadCard(card: Map<String, String>) {
    val kind = card["kind"].orEmpty().lowercase()
    val pan = card["pan"].orEmpty()
    val expiry = card["expiry"].orEmpty()
    val pin = card["pin"].orEmpty()
    val name = card["name"].orEmpty()
    val serviceCode = serviceCode(card)

    /** The EMV applications, (AID, label), in the card's order; without `apps`, the brand's one application. */
    val apps: List<Pair<String, String>> = (card["apps"] ?: brandApp(pan)).split(',').map { it.trim() }
        .filter { it.isNotEmpty() }.map { it.split(':', limit = 2).let { p -> p[0] to p.getOrElse(1) { "" } } }

    /** First six and last four digits shown, "*" between. */
    val maskedPan = pan.take(6) + "*".repeat((pan.length - 10).coerceAtLeast(0)) + pan.takeLast(4)

    /** ISO 9564 format 0 PIN block of [pin] over the card's PAN (clear). */
    fun pinBlock(pin: String): String {
        val pinField = ("0" + pin.length.toString(16) + pin).padEnd(16, 'F')
        val panField = "0000" + pan.dropLast(1).takeLast(12).padStart(12, '0')
        return pinField.chunked(2).zip(panField.chunked(2))
            .joinToString("") { (a, b) -> "%02X".format(a.toInt(16) xor b.toInt(16)) }
    }
}
