/*
 * Turns one JSON object into ConfigurationRequirements for Gson. It maps the "reader" string to a
 * ReaderModel, then reads the required "hardwareVersion" string. A missing or unrecognised reader
 * value ends in a JsonParseException about the reader model.
 */
package configuration.gson

import app.reader.info.ReaderModel
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import telmetec.getString
import telmetec.getRequiredString
import app.configuration.ConfigurationRequirements
import java.lang.reflect.Type

internal class ReaderModelDeserializer : JsonDeserializer<ConfigurationRequirements> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ConfigurationRequirements {
        return json.asJsonObject
            ?.let { jsonObject ->
                val readerModel = jsonObject.getString("reader")
                    ?.let {
                        // Only these four exact upper-case names match: "QPOS_MINI" gives
                        // GardazoQposMini, while "qpos_mini" gives null and leads to the
                        // reader-model exception.
                        when (it) {
                            "MAGIC_POS" -> ReaderModel.GardazoAlbeLor
                            "QPOS_CUTE" -> ReaderModel.GardazoQposCute
                            "QPOS_MINI" -> ReaderModel.GardazoQposMini
                            "QPOS_BT" -> ReaderModel.GardazoQposBt
                            else -> null
                        }
                    }
                // The model is resolved first, so an unknown reader fails before hardwareVersion
                // is read, and the error names the reader model rather than the version.
                if (readerModel != null) {
                    val hardwareVersion =
                        jsonObject.getRequiredString("hardwareVersion", "There is no enough data to deserialize the hardware version")

                    ConfigurationRequirements(hardwareVersion, readerModel)
                } else null
            }
            ?: throw JsonParseException("There is no enough data to deserialize the reader model")
    }
}
