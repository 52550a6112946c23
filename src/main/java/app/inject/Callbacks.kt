package app.inject

/**
 * Callbacks for Koin managed instances.
 *
 * @property onClose execute callback on close.
 */
data class Callbacks<T>(
    val onClose: ((T) -> Unit)? = null
)
