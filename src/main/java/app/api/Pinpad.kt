package app.api

/**
 * The terminal's pinpad: DUKPT PIN entry, whose result comes through the request's listener, and
 * data encryption, whose results are written into the request's out arrays.
 */
interface Pinpad {
    /**
     * Returns at once; the PIN or its failure arrives only through the request's listener.
     */
    fun getDukptPinBlock(request: DukptRequest)

    val lastError: String

    /**
     * The caller allocates the out arrays and length arrays beforehand; the device writes into
     * them.
     */
    fun encrypt(request: EncryptRequest): Int

    /**
     * The arguments of the device's GetDukptPinBlock, in its order.
     */
    class DukptRequest(
        val isOnlinePin: Boolean,
        val keyIndex: Int,
        val minLen: Int,
        val maxLen: Int,
        val cardLen: Byte,
        val cardNo: ByteArray,
        val bypass: Boolean,
        val waitTimeoutMs: Int,
        val bundle: Map<String, Any>,
        val listener: InputListener
    )

    /**
     * The arguments of the device's encryptWithPEK, in its order.
     */
    class EncryptRequest(
        val keyType: Int,
        val keySetNum: Int,
        val rawData: ByteArray,
        val rawDataLen: Int,
        val outData: ByteArray,
        val outDataLen: IntArray,
        val outKsn: ByteArray,
        val outKsnLen: IntArray
    )

    interface InputListener {
        fun onInput(len: Int, key: Int)

        fun onConfirm(data: ByteArray?, isNonePin: Boolean)

        fun onCancel()

        fun onError(errorCode: Int)

        /**
         * The DUKPT result: the encrypted PIN block and the key serial number it was made under.
         */
        fun onConfirmDukpt(pinBlock: ByteArray?, ksn: ByteArray?)
    }
}
