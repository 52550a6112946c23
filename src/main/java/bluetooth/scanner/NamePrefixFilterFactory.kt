/*
 * Builds a new NamePrefixFilter for the given prefix on each call.
 */
package bluetooth.scanner

class NamePrefixFilterFactory {
    fun createPrefixFilter(prefix: String) = NamePrefixFilter(prefix)
}
