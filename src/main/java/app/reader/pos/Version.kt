/*
 * Parses a dot-separated version string into an integer major, an integer minor and a text suffix.
 * Versions are ordered by major, then minor, then suffix. A null string gives 0, 0 and "0", the
 * same values used when the minor or suffix parts are missing.
 */
package app.reader.pos

class Version(version: String?) : Comparable<Version> {

    val major: Int
    val minor: Int
    val suffix: String

    init {
        if (version == null) {
            major = 0
            minor = 0
            suffix = "0"
        } else {
            // For example, "C1.2.3" splits into "C1", "2" and "3", giving major 1, minor 2 and
            // suffix "3".
            val tokens: List<String> = version.split("\\.".toRegex())
            if (tokens.isEmpty()) {
                throw IllegalArgumentException(
                    "Minor must be only a number. Expected format is: [C]X.X.X[CXX]. Received $version"
                )
            }

            // Non-digit characters are dropped, so "C12" gives 12. A first part with no digits
            // leaves an empty string, and toInt then throws NumberFormatException.
            val majorString: String = tokens[0].filter { it.isDigit() }

            major = majorString.toInt()

            minor = try {
                if (tokens.size >= 2) tokens[1].toInt() else 0
            } catch (e: NumberFormatException) {
                throw IllegalArgumentException(
                    "Minor must be only a number. Expected format is: [C]X.X.X[CXX]. Received $version"
                )
            }
            suffix = if (tokens.size >= 3) tokens[2] else "0"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Version) {
            return false
        }
        return if (major == other.major && minor == other.minor && suffix == other.suffix) {
            true
        } else false
    }

    override fun compareTo(other: Version): Int {
        // Device strings come padded with NUL characters, which the suffixes must not compare on.
        val thisSuff: String = suffix.replace("\u0000", "")
        val otherSuff: String = other.suffix.replace("\u0000", "")
        // Suffixes compare as text once NULs are removed, so "10" sorts before "9".
        return if (major > other.major) 1 else if (major < other.major) -1 else if (minor > other.minor) 1 else if (minor < other.minor) -1 else thisSuff.compareTo(
            otherSuff
        )
    }
}
