/*
 * Contract for a service that initializes with a context and executor, and reports an InitResult
 * through a callback both on start-up and on a status query.
 */
package initialization

import android.content.Context
import callback.Callback
import startup.InitResult
import java.util.concurrent.Executor

interface ServiceInitializer {
  fun initialize(context: Context, executor: Executor, initCallback: Callback<InitResult>)
  fun fetchStatus(initCallback: Callback<InitResult>)
}
