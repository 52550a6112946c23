package flow.internal

import kotlin.coroutines.Continuation

// Shared empty array of continuations to resume.
@JvmField
internal val emptyResumes = arrayOfNulls<Continuation<Unit>>(0)
