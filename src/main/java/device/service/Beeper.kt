package device.service

/**
 * Abstraction over the AIDL Beeper device service
 */
interface Beeper {

    /**
     * Starts a beep sound with the given length in milliseconds
     */
    fun startBeep(msec: Int)
}
