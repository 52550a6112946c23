package app.resource

/**
 * Checks the names of the files unpacked from a configuration bundle.
 */
interface FileNameValidator {
    fun isValid(name: String): Boolean
}

/**
 * Takes relative names that stay inside the directory they are unpacked to: no leading slash and
 * no ".." part.
 */
class DefaultFileNameValidator : FileNameValidator {
    /**
     * "a/b" passes; "", "/x", "a/../b" and "a\..\b" are refused.
     */
    override fun isValid(name: String): Boolean =
        name.isNotEmpty() && !name.startsWith("/") && name.split('/', '\\').none { it == ".." }
}
