package contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {
    /**
     * An abstract [android.content.Intent] for use by
     * [Activity.startActivityForResult()][android.app.Activity.startActivityForResult].
     *
     * @param[context] A [Context] that can be used to create the intent.
     * @param[input] Input provided by the application.
     * @return An Intent that can be used with startActivityForResult
     */
    abstract fun createIntent(context: Context, input: I): Intent


    /**
     * Convert result obtained from [Activity.onActivityResult()][android.app.Activity.onActivityResult]
     * to an output value that you can use.
     *
     * @param[resultCode] The integer result code returned by the child activity.
     * @param[intent] An Intent, which can return result data to the caller.
     * @return An output value that you can use in place of the original [Activity.onActivityResult()][android.app.Activity.onActivityResult] result.
     */
    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * An optimization for ActivityResultContracts to not have to start
     * an activity for result if the contract can produce a result without having to
     * launch another activity, e.g. if the permission is already granted.
     *
     * For example, the [RequestMultiplePermissions] contract
     * checks the permissions passed to it and, if all of them are
     * already granted, returns a map from each permission to `true`.
     *
     * @param[context] A [Context] that can be used to check if this call can return synchronously.
     * @param[input] Input provided by the application.
     * @return [SynchronousResult] that allows the call to synchronously return the result of this call.
     */
    open fun getSynchronousResult(
        context: Context,
        input: I
    ): SynchronousResult<O>? {
        // Null by default, so the activity is always launched unless a subclass overrides this.
        return null
    }


    /**
     * A wrapper for synchronous return values in the case this contract can return the result without
     * needing to start another Activity to provide the result.
     */
    class SynchronousResult<T>(val value: T)
}
