/*
 * Holds an optional error title and message as one Serializable value.
 */
package app.remote

import java.io.Serializable

data class RemoteError(val title: String? = null, val message: String? = null) :
    Serializable
