/*
 * Declares the sending side of a channel, with closing by optional error and close handlers.
 */
package channels

interface SendChannel<E> {
    suspend fun send(element: E)
    fun trySend(element: E): Any?
    val isClosedForSend: Boolean

    fun invokeOnClose(handler: (Throwable?) -> Unit)

    fun close(error: Throwable? = null): Boolean

}
