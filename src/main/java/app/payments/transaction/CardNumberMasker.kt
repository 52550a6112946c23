package app.payments.transaction

class CardNumberMasker : AppNameResolver {
    // Keeps the first 6 characters (8 for 16 or more characters) and the last 4 visible
    override fun mask(name: String?): String? {
        return if (name.isNullOrEmpty()) null
            else maskMiddle(name, if (name.length < 16) 6 else 8)
    }

    /**
     * For a 16-digit number, 8 + 4 stay visible and 4 stars go between. Inputs shorter than
     * leftNotMask + 4 give a negative count, and repeat throws.
     */
    private fun maskMiddle(name: String, leftNotMask: Int): String {
        val rightNotMask = 4
        val cnt = name.length - (leftNotMask + rightNotMask)
        return name.replaceRange(leftNotMask, name.length - rightNotMask, "*".repeat(cnt)).toString()
    }

    companion object
}
