/*
 * Serializes terminal capabilities as a JSON object. The card-capture flag and the maximum PIN
 * length go straight in. Authentication, output and reading capabilities each become a nested
 * object built by their own helper. Each helper returns null when its part is absent, and a null
 * capabilities value gives an empty object.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import telmetec.addBoolean
import telmetec.addElement
import telmetec.addNumber
import payment.gateway.TerminalCapabilities
import payment.gateway.GwTerminalCapabilities.Authentication
import payment.gateway.GwTerminalCapabilities.Output as OutputCapabilities
import payment.gateway.GwTerminalCapabilities.Reading as ReadingCapabilities
import java.lang.reflect.Type

internal class TerminalCapabilitySerializer : JsonSerializer<TerminalCapabilities> {

    /**
     * The let result is the built object, so a null authentication skips the build and returns
     * null.
     */
    fun serializeAuthenticationCapability(authentication: Authentication?): JsonElement? =
        authentication?.let {
            JsonObject().apply {
                addBoolean("otherAuthenticationCapable", authentication.otherAuthenticationCapable)
                addBoolean("pinEntryCapable", authentication.pinEntryCapable)
                addBoolean("signatureAnalysisCapable", authentication.signatureAnalysisCapable)
            }
        }

    /**
     * Same pattern as the authentication helper: a null input gives null, and otherwise a two-flag
     * object.
     */
    fun serializeOutputCapability(outputCapabilities: OutputCapabilities?): JsonElement? =
        outputCapabilities?.let {
            JsonObject().apply {
                addBoolean("displayCapable", outputCapabilities.displayCapable)
                addBoolean("printCapable", outputCapabilities.printCapable)
            }
        }

    /**
     * Reads the flags through it, which inside let is the same non-null value as the parameter.
     */
    fun serializeReadingCapability(
        readingCapabilities: ReadingCapabilities?
    ): JsonElement? =
        readingCapabilities?.let {
            JsonObject().apply {
                addBoolean("chipCapable", it.chipCapable)
                addBoolean("contactlessChipCapable", it.contactlessChipCapable)
                addBoolean("contactlessMagneticStripeCapable", it.contactlessMagneticStripeCapable)
                addBoolean("keyedCapable", it.keyedCapable)
                addBoolean("ocrCapable", it.ocrCapable)
                addBoolean("swipeCapable", it.swipeCapable)
            }
        }

    override fun serialize(
        terminalCapabilities: TerminalCapabilities?, type: Type?, context: JsonSerializationContext?
    ): JsonElement =
        JsonObject().apply {
            // The bare property names here resolve to the capabilities from run, while the add
            // calls target the JsonObject from apply.
            terminalCapabilities?.run {
                // The helper passes null when authentication is absent, and addElement decides
                // what, if anything, to write for it; the same holds for output and reading below.
                addElement("authenticationCapability",
                    serializeAuthenticationCapability(authentication))
                addBoolean("cardCaptureCapable", cardCaptureCapable)
                addNumber("maxPinLength", maxPinLength)
                addElement("outputCapability", serializeOutputCapability(outputCapabilities))
                addElement("readingCapability", serializeReadingCapability(readingCapabilities))
            }
        }
}
