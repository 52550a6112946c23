// Stand-in for the payment gateway, the HTTP server behind init's `endpoint`, which can't be had here:
// a small server on the loopback address that checks, authorizes or declines and records the
// transactions the SDK's gateway client sends, from what it receives.
package gateway.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.math.BigDecimal
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.YearMonth
import java.time.ZoneOffset

/**
 * Stand-in for the payment gateway, on the loopback address at [port] (0: any free port); point
 * init's `endpoint` at [baseUrl]. It serves POST `v1/sales`, `v1/refunds`, `v1/annulments` (each
 * then `/confirm`), POST `v1/reversals`, GET `v1/declines/{id}` (the deferred-error `link`) and
 * GET `dummy` (the warm-up, always 204), by these rules:
 * - every call but `dummy` needs an `Authorization` header, else 401;
 * - a sale, refund or annulment needs applicationKey, refNumber, terminalId, timeZone, date,
 *   billingInfo.currencyCode, a positive billingInfo.totals.net, paymentMethod.entryMode.cardDataSource
 *   and a CARD_DATA item of paymentMethod.cardInfo.sensitiveData with encryptedData; a refund or
 *   annulment also parentRefNumber. Else 400 (code INVALID_REQUEST). A refNumber recorded and not
 *   declined is refused (409);
 * - the parent of a refund or annulment is a confirmed sale (404 unknown, 409 declined, reversed,
 *   unconfirmed or annulled); a refund takes at most what earlier refunds left of the sale's net (422);
 * - declines, 402 with the issuer response (message, messageDescription, emvTags 8A "05"): a card
 *   past its expiry (YYMM from cardInfo.expirationDate, else TLV 5F24 or 57 of plainTlvData) gives
 *   54 "Expired card"; a sale over [amountLimit] gives 51 "Insufficient funds", both in
 *   meta.issuerResponse; a PAN (TLV 5A or 57) failing the Luhn check gives 14 "Invalid card
 *   number", told only through the deferred `link`;
 * - otherwise approved: a 6-digit authorization code from a sequence, processorResponseTags
 *   8A "00" + 89 (the code);
 * - a confirm names an approved transaction of its own kind and applicationKey (404 otherwise, 409
 *   when declined or reversed); a reversal names a recorded approved one (404 / 409), which becomes
 *   [Status.Reversed]; a repeated reversal is taken again.
 * Transactions are recorded by refNumber ([records], [record]). One lock serializes the calls.
 */
class GatewayStandIn(
    port: Int = 0,
    private val amountLimit: BigDecimal = BigDecimal(100000),
) : Closeable {

    enum class Kind { Sale, Refund, Annulment, Reversal }

    enum class Status { Approved, Confirmed, Declined, Reversed }

    /** One recorded transaction; [response] is the issuer response code of a decline. */
    data class Record(
        val kind: Kind,
        val refNumber: String,
        val parentRefNumber: String?,
        val applicationKey: String?,
        val net: BigDecimal?,
        val currencyCode: String?,
        val status: Status,
        val authorizationCode: String? = null,
        val response: String? = null,
    )

    private class Answer(val status: Int, val body: JsonObject? = null)

    private val lock = Any()
    private val recorded = LinkedHashMap<String, Record>()
    private val deferred = mutableListOf<JsonObject>()
    private var authorizationSequence = 0

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }

    /** The base URL to give init as `endpoint`, ending in "/". */
    val baseUrl: String = server.address.let { address ->
        val host = address.address.hostAddress.let { if (address.address is Inet6Address) "[$it]" else it }
        "http://$host:${address.port}/"
    }

    /** All recorded transactions, in the order they came. */
    fun records(): List<Record> = synchronized(lock) { recorded.values.toList() }

    fun record(refNumber: String): Record? = synchronized(lock) { recorded[refNumber] }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) = try {
        val answer = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = exchange.requestURI.path.trimStart('/')
            synchronized(lock) {
                route(exchange.requestMethod, path, exchange.requestHeaders.getFirst("Authorization"), text)
            }
        } catch (e: Exception) {
            Answer(500, remoteError("Server error", e.toString()))
        }
        val bytes = answer.body?.toString()?.toByteArray(Charsets.UTF_8)
        if (bytes == null) {
            exchange.sendResponseHeaders(answer.status, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    } finally {
        exchange.close()
    }

    private fun route(method: String, path: String, authorization: String?, text: String): Answer {
        if (method == "GET" && path == "dummy") return Answer(204)
        if (authorization.isNullOrBlank()) return Answer(401, remoteError("Unauthorized", "Authorization header missing"))
        if (method == "GET" && path.startsWith("v1/declines/")) {
            val data = path.removePrefix("v1/declines/").toIntOrNull()?.let { deferred.getOrNull(it) }
                ?: return Answer(404, remoteError("Not found", "No decline at $path"))
            return Answer(200, JsonObject().apply { add("data", data) })
        }
        val parts = path.split("/")
        val kind = when (parts.getOrNull(1)) {
            "sales" -> Kind.Sale
            "refunds" -> Kind.Refund
            "annulments" -> Kind.Annulment
            "reversals" -> Kind.Reversal
            else -> null
        }
        if (method != "POST" || parts[0] != "v1" || kind == null || parts.size > 3 ||
            (parts.size == 3 && (parts[2] != "confirm" || kind == Kind.Reversal))
        ) return Answer(404, remoteError("Not found", "No $method $path"))
        val json = try {
            JsonParser.parseString(text) as? JsonObject
        } catch (e: Exception) {
            null
        }
        val confirm = parts.size == 3
        return when {
            json == null ->
                if (kind == Kind.Reversal || confirm) Answer(400, remoteError("Bad request", "The body is not a JSON object"))
                else invalid("The body is not a JSON object")
            kind == Kind.Reversal -> reverse(json)
            confirm -> confirm(kind, json)
            else -> process(kind, json)
        }
    }

    private fun process(kind: Kind, json: JsonObject): Answer {
        val required = listOf(
            "applicationKey", "refNumber", "terminalId", "timeZone", "date", "billingInfo.currencyCode",
            "billingInfo.totals.net", "paymentMethod.entryMode.cardDataSource",
        ) + if (kind == Kind.Sale) emptyList() else listOf("parentRefNumber")
        required.firstOrNull { json.at(it) == null }?.let { return invalid("$it is missing") }
        val net = json.string("billingInfo.totals.net")?.toBigDecimalOrNull()
        if (net == null || net.signum() <= 0) return invalid("billingInfo.totals.net must be a positive number")
        val cardData = (json.at("paymentMethod.cardInfo.sensitiveData") as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { it.string("type") == "CARD_DATA" }
            ?.entrySet()?.mapNotNull { (it.value as? JsonObject)?.string("encryptedData") }
            ?.firstOrNull { it.isNotEmpty() }
        if (cardData == null) return invalid("paymentMethod.cardInfo.sensitiveData holds no CARD_DATA")

        val refNumber = json.string("refNumber")!!
        if (recorded[refNumber]?.let { it.status != Status.Declined } == true) {
            return refused(409, "DUPLICATE_REF_NUMBER", "$refNumber is already recorded")
        }
        val parentRefNumber = json.string("parentRefNumber")
        if (parentRefNumber != null && kind != Kind.Sale) {
            val parent = recorded[parentRefNumber]
            when {
                parent == null || parent.kind != Kind.Sale ->
                    return refused(404, "PARENT_NOT_FOUND", "No sale $parentRefNumber")
                parent.status != Status.Confirmed ->
                    return refused(409, "PARENT_NOT_USABLE", "Sale $parentRefNumber is ${parent.status}")
                children(parentRefNumber, Kind.Annulment).isNotEmpty() ->
                    return refused(409, "PARENT_ANNULLED", "Sale $parentRefNumber is annulled")
                kind == Kind.Refund && children(parentRefNumber, Kind.Refund)
                    .fold(net) { sum, it -> sum + (it.net ?: BigDecimal.ZERO) } > (parent.net ?: BigDecimal.ZERO) ->
                    return refused(422, "AMOUNT_EXCEEDS_SALE", "The refunds exceed sale $parentRefNumber")
            }
        }

        val record = Record(
            kind, refNumber, parentRefNumber, json.string("applicationKey"), net,
            json.string("billingInfo.currencyCode"), Status.Approved,
        )
        val tlv = Tlv.parse(json.string("paymentMethod.cardInfo.plainTlvData"))
        val track2 = tlv["57"]?.uppercase()?.takeIf { 'D' in it }
        val expiry = json.string("paymentMethod.cardInfo.expirationDate") ?: tlv["5F24"] ?: track2?.substringAfter('D')
        val pan = tlv["5A"]?.uppercase()?.trimEnd('F') ?: track2?.substringBefore('D')
        val decline = when {
            expiry.yearMonth()?.let { it < YearMonth.now(ZoneOffset.UTC) } == true -> "54" to "Expired card"
            pan != null && !luhn(pan) -> "14" to "Invalid card number"
            kind == Kind.Sale && net > amountLimit -> "51" to "Insufficient funds"
            else -> null
        }
        if (decline != null) {
            recorded[refNumber] = record.copy(status = Status.Declined, response = decline.first)
            return declined(decline.first, decline.second, deferredOnly = decline.first == "14")
        }
        val code = "%06d".format(++authorizationSequence)
        recorded[refNumber] = record.copy(authorizationCode = code)
        return Answer(200, JsonObject().apply {
            add("data", JsonObject().apply {
                addProperty("authorizationCode", code)
                addProperty("processorResponseTags", "8A023030" + Tlv.encode("89", Tlv.hex(code)))
            })
        })
    }

    private fun confirm(kind: Kind, json: JsonObject): Answer {
        val applicationKey = json.string("applicationKey")
        val refNumber = json.string("refNumber")
        if (applicationKey == null || refNumber == null) {
            return Answer(400, remoteError("Bad request", "applicationKey and refNumber are required"))
        }
        val record = recorded[refNumber]?.takeIf { it.kind == kind && it.applicationKey == applicationKey }
            ?: return Answer(404, remoteError("Not found", "No ${kind.name.lowercase()} $refNumber"))
        if (record.status == Status.Declined || record.status == Status.Reversed) {
            return Answer(409, remoteError("Conflict", "${kind.name} $refNumber is ${record.status}"))
        }
        recorded[refNumber] = record.copy(status = Status.Confirmed)
        return Answer(204)
    }

    private fun reverse(json: JsonObject): Answer {
        val refNumber = json.string("refNumber")
        val parentRefNumber = json.string("parentRefNumber")
        val reason = json.string("reason")
        if (refNumber == null || parentRefNumber == null ||
            reason !in listOf("TIMEOUT", "CHIP_DECLINE", "INVALID_RESPONSE", "PROCESSOR_TIMEOUT")
        ) return Answer(400, remoteError("Bad request", "refNumber, parentRefNumber and a reason are required"))
        if (recorded[refNumber]?.let { it.kind == Kind.Reversal && it.parentRefNumber == parentRefNumber } == true) {
            return Answer(204)
        }
        val parent = recorded[parentRefNumber]?.takeIf { parent ->
            parent.kind != Kind.Reversal && json.string("applicationKey").let { it == null || it == parent.applicationKey }
        } ?: return Answer(404, remoteError("Not found", "No transaction $parentRefNumber"))
        if (parent.status == Status.Declined || parent.status == Status.Reversed) {
            return Answer(409, remoteError("Conflict", "${parent.kind} $parentRefNumber is ${parent.status}"))
        }
        recorded[parentRefNumber] = parent.copy(status = Status.Reversed)
        recorded[refNumber] = Record(
            Kind.Reversal, refNumber, parentRefNumber, parent.applicationKey, parent.net, parent.currencyCode,
            Status.Approved, response = reason,
        )
        return Answer(204)
    }

    /** The approved or confirmed refunds or annulments of a sale. */
    private fun children(parentRefNumber: String, kind: Kind) = recorded.values.filter {
        it.kind == kind && it.parentRefNumber == parentRefNumber &&
            (it.status == Status.Approved || it.status == Status.Confirmed)
    }

    private fun declined(code: String, description: String, deferredOnly: Boolean): Answer {
        val error = JsonObject().apply {
            addProperty("code", "ISSUER_DECLINED")
            addProperty("detail", "Declined by the issuer")
        }
        if (deferredOnly) {
            deferred += JsonObject().apply {
                addProperty("code", code)
                addProperty("message", description)
                addProperty("emvTags", DECLINE_TAGS)
            }
            error.addProperty("link", "/declines/${deferred.size - 1}")
        } else {
            error.add("meta", JsonObject().apply {
                add("issuerResponse", JsonObject().apply {
                    addProperty("message", code)
                    addProperty("messageDescription", description)
                    addProperty("emvTags", DECLINE_TAGS)
                })
            })
        }
        return Answer(402, errors(error))
    }

    private fun invalid(detail: String) = refused(400, "INVALID_REQUEST", detail)

    private fun refused(status: Int, code: String, detail: String) = Answer(status, errors(JsonObject().apply {
        addProperty("code", code)
        addProperty("detail", detail)
    }))

    private fun errors(error: JsonObject) = JsonObject().apply { add("errors", JsonArray().apply { add(error) }) }

    private fun remoteError(title: String, message: String) = JsonObject().apply {
        addProperty("title", title)
        addProperty("message", message)
    }

    /** The element at a dotted path; null when absent or JSON null. */
    private fun JsonObject.at(path: String): JsonElement? =
        path.split(".").fold(this as JsonElement?) { element, key -> (element as? JsonObject)?.get(key) }
            ?.takeUnless { it.isJsonNull }

    private fun JsonObject.string(path: String): String? = (at(path) as? JsonPrimitive)?.asString

    /** The year and month of an expiry that starts YYMM (YYMM, YYMMDD); null when unreadable. */
    private fun String?.yearMonth(): YearMonth? {
        val digits = this?.takeIf { it.length >= 4 && it.take(4).all(Char::isDigit) } ?: return null
        val month = digits.substring(2, 4).toInt()
        return if (month in 1..12) YearMonth.of(2000 + digits.take(2).toInt(), month) else null
    }

    private fun luhn(pan: String): Boolean {
        if (pan.length < 12 || !pan.all(Char::isDigit)) return false
        val sum = pan.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }

    /** Hex BER-TLV as the client writes and reads it: tag, length, value in hex. */
    private object Tlv {
        /** The tags of a hex TLV string (constructed ones opened), first occurrence kept; bad data ends it. */
        fun parse(hex: String?): Map<String, String> {
            val tags = LinkedHashMap<String, String>()
            fun read(data: String) {
                var i = 0
                try {
                    while (i + 4 <= data.length) {
                        val first = data.substring(i, i + 2).toInt(16)
                        var end = i + 2
                        if (first and 0x1F == 0x1F) {
                            while (data.substring(end, end + 2).toInt(16) and 0x80 != 0) end += 2
                            end += 2
                        }
                        val tag = data.substring(i, end).uppercase()
                        var length = data.substring(end, end + 2).toInt(16)
                        end += 2
                        if (length and 0x80 != 0) {
                            val count = length and 0x7F
                            length = data.substring(end, end + 2 * count).toInt(16)
                            end += 2 * count
                        }
                        val value = data.substring(end, end + 2 * length)
                        tags.putIfAbsent(tag, value)
                        if (first and 0x20 != 0) read(value)
                        i = end + 2 * length
                    }
                } catch (e: RuntimeException) {
                    return
                }
            }
            hex?.let { read(it) }
            return tags
        }

        fun encode(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value

        fun hex(text: String) = text.toByteArray(Charsets.US_ASCII).joinToString("") { "%02X".format(it) }
    }

    private companion object {
        /** The issuer's tags of a decline: 8A "05", as the client's own decline reference. */
        const val DECLINE_TAGS = "8A023035"
    }
}
