package app.qualifier

/**
 * Implemented by [Qualifier] and [TypeQualifier]. Exposes the string that
 * identifies the qualifier.
 */
interface QualifierHolder {
    /** The qualifier's string value. */
    val value: String
}
