package app.qualifier

/**
 * Qualifier identified by a plain string name. Two qualifiers are equal when
 * their names are equal.
 */
class Qualifier(override val value: String) : QualifierHolder {

    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            // Only a Qualifier can match. A TypeQualifier with the same value is not equal.
            other is Qualifier -> value == other.value
            else -> false
        }

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value
}
