package device.service

/**
 * Abstraction over the AIDL InsertCard Reader device service
 */
interface CardDetector {

    /**
     * Determine if a card is inserted in the slot.
     *
     * @returns <see langword="true"/> if a card is inserted in the slot; otherwise <see langword="false"/>
     */
    val isCardIn: Boolean
}
