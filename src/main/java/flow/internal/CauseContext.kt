package flow.internal

import kotlin.coroutines.CoroutineContext

// Keeps the cause next to the wrapped context, to which all operations are delegated.
internal class CauseContext(val cause: Throwable, val context: CoroutineContext) : CoroutineContext by context
