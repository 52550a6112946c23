/*
 * Turns one JSON object into a ConfigFile for Gson. It reads the "type" string, maps it to a
 * FileType, then reads the required "path" and "signature" strings. A missing or unrecognised type
 * ends in a JsonParseException about the file type.
 */
package configuration.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import telmetec.getString
import telmetec.getRequiredString
import app.configuration.ConfigFile
import app.configuration.FileType
import java.lang.reflect.Type

internal class FileDeclarationDeserializer : JsonDeserializer<ConfigFile> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ConfigFile {
        return json.asJsonObject
            ?.let { jsonObject ->
                val type = jsonObject.getString("type")
                    ?.let {
                        // Matching is exact and case-sensitive: "xmlFull" gives XML_FULL, while
                        // "firmware" or "XmlFull" gives null.
                        when (it) {
                            "jsonFull" -> FileType.JSON_FULL
                            "xmlFull" -> FileType.XML_FULL
                            "emvConfig" -> FileType.EMV_CONFIG
                            "caKeys" -> FileType.CA_KEYS
                            "firmware_asc" -> FileType.FIRMWARE_ASC
                            "firmware_bin" -> FileType.FIRMWARE_BIN
                            else -> null
                        }
                    }
                // The type is resolved first, so an unknown type fails with the file-type message
                // before path or signature are read.
                if (type != null) {
                    val path = jsonObject.getRequiredString("path", "There is no enough data to deserialize the file path")
                    val signature = jsonObject.getRequiredString("signature", "There is no enough data to deserialize the file signature")

                    ConfigFile(type, path, signature)
                } else null
            }
            ?: throw JsonParseException("There is no enough data to deserialize the file type")
    }
}
