// Stand-in support, no host of its own: what the start's script (or a test) presents to the device
// stand-ins: the card that the readers read, the Bluetooth devices in reach and the gateway stand-in.
package standin

object Presented {
    /**
     * The card the readers present, as the script's `card` line names it: kind (chip, contactless or
     * swipe), pan, expiry (YYMM), pin, name (the card holder), servicecode, apps (the EMV
     * applications, AID:LABEL separated by commas). Empty: no card is presented.
     */
    @Volatile
    var card: Map<String, String> = emptyMap()

    /** The Bluetooth devices in reach, as the script's `device` lines name them: name, address, rssi. */
    @Volatile
    var devices: List<List<String>> = emptyList()
}
