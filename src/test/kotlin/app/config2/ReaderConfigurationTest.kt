/*
 * Checks how configuration files are handled, using files held in memory. One test covers the hash
 * store, which remembers a file's content. The other covers the bundle installer, which unpacks a
 * zip, parses its bundle.json declaration and checks each listed file against its SHA-256
 * signature. The test builds its bundles with zip() and declaration(). Each refused case changes
 * one thing: a wrong signature, an entry path leading out of the directory, or an unlisted
 * configuration type with its file left out.
 */
package app.config2

import app.configuration.ConfigurationType
import app.configuration.FileFormat
import app.configuration.FileType
import app.reader.info.ReaderModel
import app.reader3.FileWrapperProvider
import app.resource.CacheDirProvider
import app.resource.DefaultFileNameValidator
import app.resource.ResourceFactory
import app.resource.ResourceSource
import app.resource.Storage
import app.resource.ZipFileHandler
import codec.hex.toHex
import com.google.gson.JsonParseException
import configuration.gson.GsonConfigParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ReaderConfigurationTest {

    /**
     * A ResourceSource over a byte array; read opens a new stream on each call and closes it after
     * readFn returns.
     */
    private class Bytes(override val name: String, private val bytes: ByteArray) : ResourceSource {
        override fun readBytes() = bytes
        override fun read(readFn: (InputStream) -> Unit) = bytes.inputStream().use(readFn)
    }

    /**
     * use closes the ZipOutputStream, which writes the archive's central directory, before
     * toByteArray reads the buffer; without that close the bytes would not form a complete zip.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
    }.toByteArray()

    /**
     * One configuration of the given type with one emvConfig file; the test shows "configuration",
     * "jsonFile", QPOS_CUTE and "emvConfig" parsed to EMV_CONFIGURATION, JSON_FILE,
     * GardazoQposCute and EMV_CONFIG.
     */
    private fun declaration(path: String, signature: String, type: String = "configuration") = """
        {"schema": 1, "configurations": [{"type": "$type", "format": "jsonFile",
          "requirements": {"reader": "QPOS_CUTE", "hardwareVersion": "1.1"},
          "files": [{"type": "emvConfig", "path": "$path", "signature": "$signature"}]}]}
    """.trimIndent()

    @Test
    fun theHashStoreRecognisesOnlyTheFileItStored() {
        val values = mutableMapOf<String, String>()
        val store = ConfigurationFileHashStore(object : Storage {
            override fun putValue(name: String, value: String) { values[name] = value }
            override fun getValue(name: String) = values[name]
        })
        val config = Bytes("config.json", "{\"aids\": []}".toByteArray())

        assertFalse(store.verify(config))
        store.store(config)
        assertTrue(store.verify(config))
        // Same name, different content: the check depends on the bytes, not only on the file name.
        assertFalse(store.verify(Bytes("config.json", "{\"aids\": [1]}".toByteArray())))
    }

    @Test
    fun aBundleIsUnpackedParsedAndEveryFileCheckedAgainstItsSignature() {
        val context = RuntimeEnvironment.getApplication()
        val store = ConfigurationBundleStore(
            CacheDirProvider(context), ResourceFactory(context), GsonConfigParser(), ZipFileHandler(), DefaultFileNameValidator()
        )
        val emv = "{\"aids\": []}".toByteArray()
        // The signature is the hex SHA-256 of the file's bytes, so it matches emv/qpos.json inside
        // the bundle.
        val sha = MessageDigest.getInstance("SHA-256").digest(emv).toHex()
        val installer = ConfigurationBundleInstaller(store)

        val bundle = installer.install(Bytes("b.zip", zip("bundle.json" to declaration("emv/qpos.json", sha).toByteArray(), "emv/qpos.json" to emv)), "bundle.json")
        val item = bundle.configurationBundleItems.single()
        assertEquals(1, bundle.schema)
        assertEquals(ConfigurationType.EMV_CONFIGURATION, item.type)
        assertEquals(FileFormat.JSON_FILE, item.configFormat)
        assertEquals(ReaderModel.GardazoQposCute, item.requirement.readerModel)
        assertEquals(FileType.EMV_CONFIG, item.files.single().type)
        assertTrue(FileWrapperProvider(ResourceFactory(context)).verify(item.files.single(), store.directory))

        // Only IllegalArgumentException and JsonParseException count as a refusal; any other
        // exception propagates and fails the test, and a normal return gives false.
        fun refused(block: () -> Unit) = try { block(); false } catch (e: IllegalArgumentException) { true } catch (e: JsonParseException) { true }
        assertTrue(refused { installer.install(Bytes("b.zip", zip("bundle.json" to declaration("emv/qpos.json", "00").toByteArray(), "emv/qpos.json" to emv)), "bundle.json") })
        // The entry name climbs out of the unpack directory with ../, and this zip has no
        // bundle.json either.
        assertTrue(refused { installer.install(Bytes("b.zip", zip("../escape.json" to emv)), "bundle.json") })
        assertTrue(refused { installer.install(Bytes("b.zip", zip("bundle.json" to declaration("emv/qpos.json", sha, type = "firmwares").toByteArray())), "bundle.json") })
    }
}
