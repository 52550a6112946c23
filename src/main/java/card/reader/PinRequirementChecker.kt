package card.reader

/**
 * Tells from a magnetic stripe's service code whether the swipe asks for a PIN: its third digit
 * 0, 3 or 5 requires one, 6 or 7 asks for one where a PIN pad is present.
 */
class PinRequirementChecker {

    /**
     * A null code, or one shorter than three characters, has no third digit and gives false.
     */
    fun check(serviceCode: String?): Boolean =
        serviceCode?.getOrNull(2) in setOf('0', '3', '5', '6', '7')
}
