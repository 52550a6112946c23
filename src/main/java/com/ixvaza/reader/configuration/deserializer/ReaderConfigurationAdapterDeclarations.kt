/*
 * Turns one JSON object into a ConfigurationBundleItem for a Gson instance that has this
 * deserializer registered. The string fields "type" and "format" are mapped onto enums by hand.
 * The nested "requirements" object and the "files" array are handed back to the deserialization
 * context. Any unrecognised string or null nested result stops parsing with a JsonParseException,
 * so a partial item is never returned.
 */
package com.ixvaza.reader.configuration.deserializer

import app.configuration.ConfigFile
import app.configuration.ConfigurationBundleItem
import app.configuration.ConfigurationRequirements
import app.configuration.ConfigurationType
import app.configuration.FileFormat
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import telmetec.getString
import java.lang.reflect.Type

internal object ReaderConfigurationAdapterDeclarations {
    internal class ReaderConfigurationDeserializer : JsonDeserializer<ConfigurationBundleItem> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): ConfigurationBundleItem {
            val jsonObject = json.asJsonObject
            // Only the exact, case-sensitive strings "firmware" and "configuration" are accepted,
            // and any other value throws.
            val type = when (jsonObject?.getString("type")) {
                "firmware" -> ConfigurationType.FIRMWARE
                "configuration" -> ConfigurationType.EMV_CONFIGURATION
                else -> throw JsonParseException("There is no enough data to deserialize the configuration type")
            }
            // Exactly four format strings map to FileFormat, and matching is case-sensitive, so
            // "JsonFile" falls into the throwing branch.
            val format = when (jsonObject.getString("format")) {
                "jsonFile" -> FileFormat.JSON_FILE
                "xmlFile" -> FileFormat.XML_FILE
                "appcapkpair" -> FileFormat.APPCAPKPAIR
                "firmwareFile" -> FileFormat.FIRMWARE_FILE
                else -> throw JsonParseException("There is no enough data to deserialize the configuration format")
            }
            // The elvis operator turns a null result from the context, such as an absent
            // "requirements" key, into a JsonParseException instead of a null field.
            val requirements: ConfigurationRequirements =
                context.deserialize(
                    jsonObject["requirements"],
                    ConfigurationRequirements::class.java
                )
                    ?: throw JsonParseException("There is no enough data to deserialize the config requirements")
            // A TypeToken subclass keeps the generic element type that erasure would drop, so Gson
            // builds ConfigFile objects rather than untyped maps.
            val filesType: Type? = object : TypeToken<ArrayList<ConfigFile?>?>() {}.type
            val files = context.deserialize<List<ConfigFile>>(
                jsonObject["files"],
                filesType
            )
                ?: throw JsonParseException("There is no enough data to deserialize the list of files")
            return ConfigurationBundleItem(type, format, requirements, files)
        }
    }
}
