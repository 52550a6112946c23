/*
 * Describes what a payment terminal can do: authentication, card capture, PIN length, output and
 * reading, with every field nullable so an unknown capability can stay unset. The nested
 * Authentication, Output and Reading classes each give value equality to their flags. The
 * companion maps each ReaderType to fixed capability rows, and the secondary constructor builds a
 * full instance from a ReaderType by calling those three lookups. Every when is exhaustive over
 * ReaderType without an else, so a new reader type does not compile until each table has a row for
 * it.
 */
package payment.gateway

class GwTerminalCapabilities(
    val authentication: Authentication?,
    val cardCaptureCapable: Boolean?,
    val maxPinLength: Int?,
    val outputCapabilities: Output?,
    val readingCapabilities: Reading?
) {
    /**
     * In the reader-type constructor only pinEntryCapable varies; the other two flags are always
     * false there.
     */
    class Authentication(
        val otherAuthenticationCapable: Boolean?,
        val pinEntryCapable: Boolean?,
        val signatureAnalysisCapable: Boolean?
    ) {

        override fun toString(): String {
            return "Authentication(otherAuthenticationCapable=$otherAuthenticationCapable, pinEntryCapable=$pinEntryCapable, signatureAnalysisCapable=$signatureAnalysisCapable)"
        }

        /**
         * A null flag hashes as 0 while true and false hash as 1231 and 1237, so null stays
         * distinct from both values.
         */
        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + otherAuthenticationCapable.hashCode()
            result = 31 * result + pinEntryCapable.hashCode()
            result = 31 * result + signatureAnalysisCapable.hashCode()

            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Authentication) return false
            if (this.otherAuthenticationCapable != other.otherAuthenticationCapable) return false
            if (this.pinEntryCapable != other.pinEntryCapable) return false
            if (this.signatureAnalysisCapable != other.signatureAnalysisCapable) return false

            return true
        }
    }

    /**
     * Built positionally in outputCapabilitiesFor, so reordering these two parameters would
     * silently swap every row of that table.
     */
    class Output(
        val displayCapable: Boolean?,
        val printCapable: Boolean?
    ) {
        override fun toString(): String {
            return "Output(displayCapable=$displayCapable, printCapable=$printCapable)"
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + displayCapable.hashCode()
            result = 31 * result + printCapable.hashCode()

            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Output) return false
            if (this.displayCapable != other.displayCapable) return false
            if (this.printCapable != other.printCapable) return false

            return true
        }
    }

    /**
     * readingCapabilitiesFor passes six positional booleans in exactly this order: chip,
     * contactless chip, contactless stripe, keyed, OCR, swipe.
     */
    class Reading(
        val chipCapable: Boolean?,
        val contactlessChipCapable: Boolean?,
        val contactlessMagneticStripeCapable: Boolean?,
        val keyedCapable: Boolean?,
        val ocrCapable: Boolean?,
        val swipeCapable: Boolean?
    ) {

        override fun toString(): String {
            return "Reading(chipCapable=$chipCapable, contactlessChipCapable=$contactlessChipCapable, contactlessMagneticStripeCapable=$contactlessMagneticStripeCapable, keyedCapable=$keyedCapable, ocrCapable=$ocrCapable, swipeCapable=$swipeCapable)"
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + chipCapable.hashCode()
            result = 31 * result + contactlessChipCapable.hashCode()
            result = 31 * result + contactlessMagneticStripeCapable.hashCode()
            result = 31 * result + keyedCapable.hashCode()
            result = 31 * result + ocrCapable.hashCode()
            result = 31 * result + swipeCapable.hashCode()

            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Reading) return false
            if (this.chipCapable != other.chipCapable) return false
            if (this.contactlessChipCapable != other.contactlessChipCapable) return false
            if (this.contactlessMagneticStripeCapable != other.contactlessMagneticStripeCapable) return false
            if (this.keyedCapable != other.keyedCapable) return false
            if (this.ocrCapable != other.ocrCapable) return false
            if (this.swipeCapable != other.swipeCapable) return false

            return true
        }
    }

    /** Capability tables per reader type. */
    companion object TerminalCapabilitiesFactory {
        /**
         * Exhaustive over ReaderType; QposBt and AlbeLor report no PIN entry, all other readers
         * do.
         */
        fun isPinEntryCapable (readerType: ReaderType): Boolean = when(readerType) {
            ReaderType.QposBt  ->   false
            ReaderType.QposMini ->  true
            ReaderType.QposCute ->  true
            ReaderType.AlbeLor ->  false
            ReaderType.SelderixSmartPos -> true
            ReaderType.Phone -> true
        }

        fun readingCapabilitiesFor (readerType: ReaderType): Reading = when(readerType) {
            // For example, QposBt gives chip and swipe only, with every contactless, keyed and OCR
            // flag false.
            ReaderType.QposBt ->        Reading(true, false, false, false, false, true)
            ReaderType.QposMini ->      Reading(true, true, false, true, false, true)
            ReaderType.QposCute ->      Reading(true, true, false, true, false, true)
            // AlbeLor can read a contactless stripe but cannot take keyed entry, the reverse of
            // QposMini and QposCute.
            ReaderType.AlbeLor ->      Reading(true, true, true, false, false, true)
            // SelderixSmartPos reads everything except OCR.
            ReaderType.SelderixSmartPos -> Reading(true, true, true, true, false, true)
            // Phone reads contactless chip only, and it is the one reader with both chipCapable
            // and swipeCapable false.
            ReaderType.Phone ->         Reading(false, true, false, false, false, false)
        }

        /**
         * Positional order is display, then print; only SelderixSmartPos can print.
         */
        fun outputCapabilitiesFor (readerType: ReaderType): Output = when(readerType) {
            // QposBt and AlbeLor have neither a display nor a printer.
            ReaderType.QposBt ->        Output(false, false)
            ReaderType.QposMini ->      Output(true, false)
            ReaderType.QposCute ->      Output(true, false)
            ReaderType.AlbeLor ->      Output(false, false)
            ReaderType.SelderixSmartPos -> Output(true, true)
            ReaderType.Phone ->         Output(true, false)
        }
    }

    /**
     * otherAuthenticationCapable, signatureAnalysisCapable and cardCaptureCapable are fixed to
     * false and maxPinLength to null. For example, QposMini yields Authentication(false, true,
     * false) and Output(true, false).
     */
    constructor(readerType: ReaderType) : this(
        authentication =          Authentication(false, TerminalCapabilitiesFactory.isPinEntryCapable(readerType), false),
        cardCaptureCapable =      false,
        maxPinLength =            null,
        outputCapabilities =    TerminalCapabilitiesFactory.outputCapabilitiesFor(readerType),
        readingCapabilities =   TerminalCapabilitiesFactory.readingCapabilitiesFor(readerType)
    )

    override fun toString(): String {
        return "GwTerminalCapabilities(authentication=$authentication, cardCaptureCapable=$cardCaptureCapable, maxPinLength=$maxPinLength, outputCapabilities=$outputCapabilities, readingCapabilities=$readingCapabilities)"
    }

    /**
     * The nested objects contribute through their own hashCode overrides, so two instances built
     * from the same ReaderType hash equally.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + authentication.hashCode()
        result = 31 * result + cardCaptureCapable.hashCode()
        result = 31 * result + maxPinLength.hashCode()
        result = 31 * result + outputCapabilities.hashCode()
        result = 31 * result + readingCapabilities.hashCode()

        return result
    }

    /**
     * Delegates to the nested classes' equals. As a result
     * GwTerminalCapabilities(ReaderType.QposMini) equals
     * GwTerminalCapabilities(ReaderType.QposCute), because their rows match in all three tables.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GwTerminalCapabilities) return false
        if (this.authentication != other.authentication) return false
        if (this.cardCaptureCapable != other.cardCaptureCapable) return false
        if (this.maxPinLength != other.maxPinLength) return false
        if (this.outputCapabilities != other.outputCapabilities) return false
        if (this.readingCapabilities != other.readingCapabilities) return false

        return true
    }
}

/** The name the gateway client's users write for GwTerminalCapabilities. */
typealias TerminalCapabilities = GwTerminalCapabilities
