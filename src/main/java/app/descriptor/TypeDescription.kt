/*
 * Pairs a PosErrorCode with its human-readable description text.
 */
package app.descriptor

class TypeDescription(
    val type: PosErrorCode,
    val description: String
)
