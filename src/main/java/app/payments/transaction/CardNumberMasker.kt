package app.payments.transaction

class CardNumberMasker : AppNameResolver {
    // Keeps the first 6 characters (8 for 16 or more characters) and the last 4 visible
    override fun mask(pan: String?): String? {
        return if (pan.isNullOrEmpty()) null
            else maskMiddle(pan, if (pan.length < 16) 6 else 8)
    }

    /**
     * For a 16-digit number, 8 + 4 stay visible and 4 stars go between. Inputs shorter than
     * leftNotMask + 4 give a negative count, and repeat throws.
     */
    private fun maskMiddle(pan: String, leftNotMask: Int): String {
        val rightNotMask = 4
        val cnt = pan.length - (leftNotMask + rightNotMask)
        return pan.replaceRange(leftNotMask, pan.length - rightNotMask, "*".repeat(cnt)).toString()
    }

    companion object
}
