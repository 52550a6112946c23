/*
 * Deserializes the top-level ReaderConfigurationBundle. It requires an integer "schema" and then a
 * "configurations" array. Each array element is handed back to Gson as a ConfigurationBundleItem,
 * so whatever adapter is registered for that type parses it.
 */
package com.ixvaza.reader.configuration.deserializer

import app.configuration.ConfigurationBundleItem
import app.configuration.ReaderConfigurationBundle
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import telmetec.getRequiredInt
import java.lang.reflect.Type

internal object ReaderConfigurationBundleAdapterDeclarations {
    internal class ReaderConfigurationBundleDeserializer : JsonDeserializer<ReaderConfigurationBundle> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): ReaderConfigurationBundle {
            // asJsonObject throws an IllegalStateException when the root is not a JSON object,
            // before any field is read.
            val jsonObject = json.asJsonObject!!
            val schema =
                jsonObject.getRequiredInt(
                    "schema",
                    "There is no enough data to deserialize the schema"
                )

            // The TypeToken keeps the element type so each array entry is resolved through the
            // adapter for ConfigurationBundleItem.
            val configurationsType: Type? =
                object : TypeToken<ArrayList<ConfigurationBundleItem?>?>() {}.type
            // A null result, as for a missing "configurations" key, becomes a JsonParseException,
            // while an empty array yields an empty list.
            val configurations = context.deserialize<List<ConfigurationBundleItem>>(
                jsonObject["configurations"],
                configurationsType
            )
                ?: throw JsonParseException("There is no enough data to deserialize the configurations ")
            return ReaderConfigurationBundle(schema, configurations)
        }
    }
}
