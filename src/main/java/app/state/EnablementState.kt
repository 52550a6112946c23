/*
 * Models whether a reader step needs an enablement token: NoOp needs none, and WithEnablementToken
 * forwards the caller's token to the stored callback and returns its LiveData result.
 */
package app.state

import androidx.lifecycle.LiveData
import operation.Operation
import reader.error.ReaderError

sealed class EnablementState {
    object NoOp : EnablementState()

    class WithEnablementToken(private val mContinueWithEnablementToken: (String) -> LiveData<Operation<ReaderError, Unit>>) :
        EnablementState() {

        fun continueWithToken(enablementToken: String) = mContinueWithEnablementToken(enablementToken)
    }
}
