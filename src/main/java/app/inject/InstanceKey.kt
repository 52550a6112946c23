package app.inject

import ext.fullName
import kotlin.reflect.KClass
import qualifier.QualifierHolder

/**
 * Builds the lookup key "className:qualifier:scopeQualifier"; a missing qualifier
 * contributes an empty part.
 */
internal fun createKey(
    clazz: KClass<*>,
    qualifier: QualifierHolder?,
    scopeQualifier: QualifierHolder
): String {
    // A null qualifier becomes an empty middle part, so the key still has three colon-separated
    // parts, e.g. "a.B::scope".
    val effectiveQualifier = qualifier?.value ?: ""
    val className = clazz.fullName()
    return "$className:$effectiveQualifier:$scopeQualifier"
}
