package com.ixvaza.reader.selderix.configuration

import aid.Aid
import aid.KernelAid
import app.logging.LogContextFactory
import app.logging.LogLevel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import settings.ReaderConfig
import tlv.TlvMode
import tlv.TlvTag
import tlv.TlvTagList
import java.io.InputStream

/**
 * Reads the JSON reader configuration:
 * `{"terminal": {"countryCode": "0152", "supportsVoid": false},
 *   "aids": [{"contact": {"9F06": "A0000000031010", …}, "contactless": {…}}, …],
 *   "capks": [{"9F06": "A000000003", "9F22": "09", "DF02": "…", …}, …]}`.
 * Each application lists its tags per kernel interface (a TlvMode value); a CA key's tags go to
 * both. Tag values are hex.
 */
class SelderixJsonConfigurationParser(logContextFactory: LogContextFactory) : ConfigurationParser {

    private val logger = logContextFactory.createForLevel("SelderixJsonConfigurationParser", LogLevel.Info)

    /**
     * Gson's errors for malformed JSON, a missing member or a value of the wrong type are
     * RuntimeExceptions, so they end here as Bad.
     */
    override fun parse(stream: InputStream): ConfigurationParser.Result = try {
        val json = JsonParser.parseReader(stream.reader()).asJsonObject
        val terminal = json.getAsJsonObject("terminal")
        ConfigurationParser.Result.Ok(
            ReaderConfig(
                json.getAsJsonArray("aids").map { aid ->
                    KernelAid(tags(aid.asJsonObject.entrySet().flatMap { (mode, values) -> tags(values.asJsonObject, TlvMode.fromValue(mode)) }))
                },
                json.getAsJsonArray("capks").map { Aid(tags(tags(it.asJsonObject, TlvMode.GENERAL))) },
                ReaderConfig.Terminal(
                    terminal.get("countryCode").asString,
                    terminal.get("supportsVoid")?.asBoolean ?: false
                )
            )
        ).also { logger.logMessage("Parsed ${it.value.aids.size} AIDs and ${it.value.capks.size} CA keys") }
    } catch (e: RuntimeException) {
        logger.logMessage("Bad configuration: $e")
        ConfigurationParser.Result.Bad(e.message)
    }

    private fun tags(json: JsonObject, mode: TlvMode) = json.entrySet().map { (tag, value) -> TlvTag(tag, mode, value.asString) }

    /**
     * Tags go into the list in the order they appear in the file.
     */
    private fun tags(list: List<TlvTag>) =
        list.fold(TlvTagList.TlvTagListBuilder()) { builder, tag -> builder.addTag(tag) }.build()
}
