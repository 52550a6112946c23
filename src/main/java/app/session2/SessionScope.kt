/*
 * Holds a replaceable coroutine scope, a clock defaulting to DesCipher, and an untyped item list.
 */
package app.session2

import app.time.Clock
import app.clock.DesCipher
import app.coroutine.AppCoroutineScope
import session.Lifecycle
import session.Session

class SessionScope(
    var coroutineScope: AppCoroutineScope,
    val clock: Clock = DesCipher()
) : Session, Lifecycle {

    val items = mutableListOf<Any>()
}
