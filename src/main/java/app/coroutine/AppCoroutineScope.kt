package app.coroutine

import kotlinx.coroutines.CoroutineScope

/**
 * The scope that the readers launch their work in.
 */
typealias AppCoroutineScope = CoroutineScope
