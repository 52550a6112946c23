package app.qualifier

import types.nameOf
import kotlin.reflect.KClass

/** Qualifier identified by a class; its value is the class name given by [nameOf]. */
class TypeQualifier(val type: KClass<*>) : QualifierHolder {
    val typeName: String = nameOf(type)

    /**
     * Two TypeQualifiers are equal when their nameOf results match. A Qualifier with the same
     * string never is.
     */
    override fun equals(other: Any?) = other is TypeQualifier && value == other.value

    override fun hashCode() = typeName.hashCode()
    override fun toString(): String = typeName

    override val value: String
        get() = typeName
}
