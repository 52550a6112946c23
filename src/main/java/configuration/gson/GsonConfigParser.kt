/*
 * Builds one Gson instance per parser, with custom deserializers registered for the bundle, bundle
 * item, requirements and file declaration types. parse hands the whole JSON text to that instance
 * as a ReaderConfigurationBundle.
 */
package configuration.gson

import com.ixvaza.reader.configuration.deserializer.ReaderConfigurationAdapterDeclarations.ReaderConfigurationDeserializer
import com.ixvaza.reader.configuration.deserializer.ReaderConfigurationBundleAdapterDeclarations.ReaderConfigurationBundleDeserializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.configuration.ConfigFile
import app.configuration.ConfigurationBundleItem
import app.configuration.ConfigurationRequirements
import app.configuration.ReaderConfigurationBundle

/**
 * A [ConfigParser] using [Gson]
 */
class GsonConfigParser : ConfigParser {

    /**
     * JvmField exposes gson to Java callers as a plain field. It is built once, when the parser is
     * constructed.
     */
    @JvmField
    val gson: Gson =
        GsonBuilder().run {
            registerTypeAdapter(ReaderConfigurationBundle::class.java, ReaderConfigurationBundleDeserializer())
            registerTypeAdapter(ConfigurationBundleItem::class.java, ReaderConfigurationDeserializer())
            registerTypeAdapter(ConfigurationRequirements::class.java, ReaderModelDeserializer())
            registerTypeAdapter(ConfigFile::class.java, FileDeclarationDeserializer())

            create()
        }

    /**
     * Nothing here catches exceptions, so anything thrown by Gson or a registered deserializer
     * reaches the caller.
     */
    override fun parse(json: String): ReaderConfigurationBundle =
        gson.fromJson(json, ReaderConfigurationBundle::class.java)

    companion object
}
