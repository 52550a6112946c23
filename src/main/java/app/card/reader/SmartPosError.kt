/*
 * Lists printer and connection failures with integer codes; every code is distinct, so fromCode
 * finds at most one match.
 */
package app.card.reader

enum class SmartPosError private constructor(val code: Int) {
    ERROR_BITMAP_MAX_WIDTH_EXCEEDED(1),
    ERROR_FILE_NOT_FOUND(2),
    ERROR_CONNECTION(3),
    ERROR_UNKNOWN(4),
    ERROR_PAPERENDED(240),
    ERROR_HARDERR(242),
    ERROR_OVERHEAT(243),
    ERROR_BUFOVERFLOW(245),
    ERROR_LOWVOL(225),
    ERROR_PAPERENDING(244),
    ERROR_MOTORERR(251),
    ERROR_PENOFOUND(252),
    ERROR_PAPERJAM(238),
    ERROR_NOBM(246),
    ERROR_BUSY(247),
    ERROR_BMBLACK(248),
    ERROR_WORKON(230),
    ERROR_LIFTHEAD(224),
    ERROR_CUTPOSITIONERR(226),
    ERROR_LOWTEMP(227);

    companion object {
        /**
         * Scans values() in declaration order; a code without a constant, such as 0, returns
         * ERROR_UNKNOWN, the same result as code 4.
         */
        fun fromCode(code: Int): SmartPosError {
            val errors = SmartPosError.values();
            for (error in errors) {
                if (error.code == code) {
                    return error
                }
            }
            return ERROR_UNKNOWN
        }
    }
}
