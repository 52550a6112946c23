/*
 * Credentials as a sealed type with one case: two optional strings.
 */
package app.session

sealed class Credentials {
    class Values(
            val first: String? = null,
            val second: String? = null
    ) : Credentials()
}
