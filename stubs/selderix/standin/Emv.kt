// Stand-in for the terminal's card reader and EMV kernel (the device service's IEMV): finds the card
// that standin.Presented.card names and runs its EMV transaction, step by step as the reader calls.
//
// checkCard (options supportICCard, supportRFCard, supportMagCard; timeout in seconds): a chip card
// powers up in the slot (onCardPowerUp), a contactless card is activated (onCardActivate), a swiped
// card gives its tracks (onCardSwiped: PAN, TRACK1, TRACK2, EXPIRED_DATE, SERVICE_CODE), each only
// where the options allow it; else the wait ends in onTimeout (stopCheckCard ends it sooner).
// startEMV (cardType 0 contact, 1 contactless; authAmount, tag5F2A, tag9F1A, tag9C):
//  - contact: onSelectApplication with the apps' labels when the card has several (importAppSelect
//    n picks the n-th, from 1; 0 cancels), onConfirmCardInfo (importCardConfirmResult), then
//    onRequestInputPIN when the card has a PIN (importPin 1 = entered, 0 = skipped), then the online
//    request onRequestGarviTra (card data and ARQC_DATA, the first cryptogram's TLVs). After
//    inputOnlineResult: onTransactionResult 9 (complete, TC) when respCode is "00", else 1 (AAC, with
//    ERROR), then the handler's onProccessResult (0 TC / 1 AAC, TC_DATA);
//  - contactless: the card's first app, straight to the online request; the kernel ends there.
// A card without apps has one by its brand (first PAN digit). getAppTLVList / getEMVData answer from
// the TLVs computed from the card, the chosen app and startEMV's amount, currency, country and type.
// AIDs and CA keys (updateAID/updateRID) are accepted and not checked against the card.
package selderix.standin

import android.os.Bundle
import com.selderix.smartpos.deviceservice.aidl.CheckCardListener
import com.selderix.smartpos.deviceservice.aidl.EMVHandler
import com.selderix.smartpos.deviceservice.aidl.IEMV
import com.selderix.smartpos.deviceservice.aidl.OnlineResultHandler
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Random
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import standin.Presented
import standin.brandApp
import standin.serviceCode

internal class Emv : IEMV.Stub() {
    private enum class Step { SelectApp, ConfirmCard, Pin, Online }

    private class Session(val card: Card, val contactless: Boolean, val handler: EMVHandler) {
        var step = Step.SelectApp
    }

    /** The card the last checkCard found. */
    @Volatile
    private var card: Card? = null

    @Volatile
    var cardInSlot = false
        private set

    /** The TLVs of the current transaction, tag to hex value. */
    @Volatile
    private var tags: Map<String, String> = emptyMap()

    private var session: Session? = null
    private var waiting: ScheduledFuture<*>? = null
    private var atc = 0
    private val random = Random()

    override fun checkCard(cardOption: Bundle, timeout: Int, listener: CheckCardListener) = post {
        waiting?.cancel(false)
        val found = Card(Presented.card)
        when {
            found.kind == "chip" && cardOption.getBoolean("supportICCard") -> {
                card = found
                cardInSlot = true
                listener.onCardPowerUp()
            }
            found.kind == "contactless" && cardOption.getBoolean("supportRFCard") -> {
                card = found
                listener.onCardActivate()
            }
            found.kind == "swipe" && cardOption.getBoolean("supportMagCard") -> {
                card = found
                listener.onCardSwiped(found.tracks())
            }
            else -> waiting = terminal.schedule({ listener.onTimeout() }, timeout.toLong(), TimeUnit.SECONDS)
        }
    }

    override fun stopCheckCard() = post {
        waiting?.cancel(false)
        waiting = null
    }

    override fun startEMV(processType: Int, intent: Bundle, handler: EMVHandler) = post {
        val card = card ?: return@post handler.onTransactionResult(EMV_ERROR, error("No card"))
        val contactless = intent.getInt("cardType") == 1
        val now = LocalDateTime.now()
        tags = mapOf(
            "9F02" to "%012d".format(number(intent, "authAmount")),
            "9F03" to "000000000000",
            "5F2A" to intent.get("tag5F2A")?.toString().orEmpty().padStart(4, '0'),
            "9F1A" to intent.get("tag9F1A")?.toString().orEmpty().padStart(4, '0'),
            "9C" to "%02X".format(number(intent, "tag9C")),
            "9A" to now.format(DateTimeFormatter.ofPattern("yyMMdd")),
            "9F21" to now.format(DateTimeFormatter.ofPattern("HHmmss")),
            "9F33" to "E0F8C8",
            "9F35" to "22",
            "9F39" to if (contactless) "07" else "05",
        )
        val session = Session(card, contactless, handler).also { session = it }
        if (!contactless && card.apps.size > 1) {
            handler.onSelectApplication(card.apps.map { it.second })
        } else {
            select(session, 0)
        }
    }

    override fun abortEMV() = post {
        session = null
        cardInSlot = false
    }

    override fun updateAID(operation: Int, aidType: Int, aid: String?) = operation in 1..3 && aidType in 1..2

    override fun updateRID(operation: Int, rid: String?) = operation in 1..3

    override fun importAmount(amount: Long, otherAmount: Long) = post {
        tags = tags + ("9F02" to "%012d".format(amount)) + ("9F03" to "%012d".format(otherAmount))
    }

    override fun importAppSelect(index: Int) = post {
        val session = current(Step.SelectApp) ?: return@post
        if (index in 1..session.card.apps.size) select(session, index - 1) else end(session, EMV_END_APP, "Application selection cancelled")
    }

    override fun importCardConfirmResult(pass: Boolean) = post {
        val session = current(Step.ConfirmCard) ?: return@post
        when {
            !pass -> end(session, EMV_END_APP, "Card not confirmed")
            session.card.pin.isNotEmpty() -> {
                session.step = Step.Pin
                session.handler.onRequestInputPIN(true, 3)
            }
            else -> online(session, CVM_NONE)
        }
    }

    override fun importPin(option: Int, pin: ByteArray?) = post {
        val session = current(Step.Pin) ?: return@post
        online(session, if (option == 1) CVM_ONLINE_PIN else CVM_FAILED)
    }

    override fun procActAnaly(aacFlag: Byte) {
        // the kernel asks for no final confirmation: nothing waits for it
    }

    override fun inputOnlineResult(onlineResult: Bundle, handler: OnlineResultHandler) = post {
        val session = current(Step.Online)?.takeUnless { it.contactless }
            ?: return@post handler.onProccessResult(ONLINE_RESULT_ERROR, Bundle())
        val respCode = onlineResult.getString("respCode")
        val approved = respCode == "00"
        tags = tags + mapOf(
            "8A" to (respCode ?: "Z3").ascii(),
            "9F27" to if (approved) "40" else "00",
        ) + (onlineResult.getString("authCode")?.let { mapOf("89" to it.ascii()) } ?: emptyMap())
        tags = tags + ("9F26" to cryptogram())
        this.session = null
        cardInSlot = false
        if (approved) session.handler.onTransactionResult(EMV_COMPLETE, Bundle()) else session.handler.onTransactionResult(AARESULT_AAC, error("Declined online"))
        handler.onProccessResult(
            if (approved) ONLINE_RESULT_TC else ONLINE_RESULT_AAC,
            Bundle().apply { putString("TC_DATA", tlvs(listOf("9F26", "9F27", "8A", "95", "9B"))) }
        )
    }

    override fun getAppTLVList(tagList: Array<String>?) = tlvs(tagList.orEmpty().map { it.uppercase() })

    override fun getEMVData(tagName: String?): String {
        val card = card ?: return ""
        return when (tagName) {
            "PAN" -> card.pan
            "TRACK2" -> card.track2
            "EXPIRED_DATE" -> card.expiry
            "SERVICE_CODE" -> card.serviceCode
            "CARD_HOLDER_NAME" -> card.name.orEmpty()
            else -> tags[tagName?.uppercase()].orEmpty()
        }
    }

    private fun current(step: Step) = session?.takeIf { it.step == step }

    private fun select(session: Session, index: Int) {
        val (aid, label) = session.card.apps[index]
        val card = session.card
        tags = tags + mapOf(
            "5A" to card.pan.padF(),
            "57" to "${card.pan}D${card.expiry}${card.serviceCode}00000".padF(),
            "5F24" to card.expiry + card.lastDay(),
            "5F30" to "0" + card.serviceCode,
            "5F34" to "01",
            "4F" to aid,
            "84" to aid,
            "9F06" to aid,
            "50" to label.ascii(),
            "9F12" to label.ascii(),
            "82" to "1800",
        ) + (card.name?.let { mapOf("5F20" to it.ascii()) } ?: emptyMap())
        if (session.contactless) {
            online(session, CVM_NONE)
        } else {
            session.step = Step.ConfirmCard
            session.handler.onConfirmCardInfo(card.info())
        }
    }

    /** The first GENERATE AC asks for an online authorization (ARQC). */
    private fun online(session: Session, cvm: String) {
        session.step = Step.Online
        atc++
        tags = tags + mapOf(
            "9F34" to cvm,
            "9F36" to "%04X".format(atc),
            "9F37" to "%08X".format(random.nextInt()),
            "95" to "0000000000",
            "9B" to "E800",
            "9F10" to "06010A03A00000",
            "9F27" to "80",
        )
        tags = tags + ("9F26" to cryptogram())
        session.handler.onRequestGarviTra(session.card.info().apply {
            putString("ARQC_DATA", tlvs(ARQC_TAGS))
        })
    }

    private fun end(session: Session, result: Int, message: String) {
        this.session = null
        cardInSlot = false
        session.handler.onTransactionResult(result, error(message))
    }

    /** A cryptogram over the card, amount, counter and unpredictable number. */
    private fun cryptogram(): String {
        val data = listOf("5A", "9F02", "9F36", "9F37", "9F27", "8A").joinToString("") { tags[it].orEmpty() }
        return MessageDigest.getInstance("SHA-256").digest(data.toByteArray()).copyOf(8).joinToString("") { "%02X".format(it) }
    }

    private fun tlvs(list: List<String>) = list.mapNotNull { tag -> tags[tag]?.let { tag + "%02X".format(it.length / 2) + it } }.joinToString("")

    private fun number(bundle: Bundle, key: String) = (bundle.get(key) as? Number)?.toLong() ?: 0L

    private fun error(message: String) = Bundle().apply { putString("ERROR", message) }

    private fun String.ascii() = toByteArray().joinToString("") { "%02X".format(it) }

    private fun String.padF() = if (length % 2 == 1) this + "F" else this

    companion object {
        private const val EMV_COMPLETE = 9
        private const val EMV_ERROR = 11
        private const val EMV_END_APP = 404
        private const val AARESULT_AAC = 1
        private const val ONLINE_RESULT_TC = 0
        private const val ONLINE_RESULT_AAC = 1
        private const val ONLINE_RESULT_ERROR = 107

        /** CVM results (9F34): online PIN, no CVM required, CVM failed. */
        private const val CVM_ONLINE_PIN = "420300"
        private const val CVM_NONE = "1F0302"
        private const val CVM_FAILED = "3F0001"

        /** The first cryptogram's data that the online request carries beside the card data. */
        private val ARQC_TAGS = listOf("9F26", "9F27", "9F10", "9F37", "9F36", "9F02", "9F03", "5F2A", "9F1A", "9F33", "9F35", "5F24")
    }
}

/** The card that standin.Presented.card names. */
internal class Card(values: Map<String, String>) {
    val kind = values["kind"].orEmpty()
    val pan = values["pan"].orEmpty()

    /** YYMM */
    val expiry = values["expiry"].orEmpty()
    val pin = values["pin"].orEmpty()
    val name = values["name"]
    val serviceCode = serviceCode(values)

    /** (AID, label) of each EMV application. */
    val apps = (values["apps"] ?: brandApp(pan)).split(',').map { it.substringBefore(':') to it.substringAfter(':', "") }

    val track2 get() = "$pan=$expiry${serviceCode}00000"

    fun lastDay() = runCatching {
        "%02d".format(YearMonth.of(2000 + expiry.take(2).toInt(), expiry.drop(2).toInt()).atEndOfMonth().dayOfMonth)
    }.getOrDefault("31")

    /** The swiped tracks. */
    fun tracks() = Bundle().apply {
        putString("PAN", pan)
        putString("TRACK1", "B$pan^${name.orEmpty()}^$expiry${serviceCode}00000")
        putString("TRACK2", track2)
        putString("EXPIRED_DATE", expiry)
        putString("SERVICE_CODE", serviceCode)
    }

    /** The chip's card data. */
    fun info() = Bundle().apply {
        putString("PAN", pan)
        putString("TRACK2", track2)
        putString("EXPIRED_DATE", expiry)
        putString("SERVICE_CODE", serviceCode)
        putString("CARD_SN", "01")
        name?.let { putString("CARD_HOLDER_NAME", it) }
    }
}
