/*
 * Models reader states as a sealed hierarchy, each tagged with the StateVersion it belongs to and
 * shown through StateHolder.state. States that offer a next step (choosing an EMV app, or
 * continuing with a server response) go through runIfActive and switch themselves off when used,
 * so each one is meant to move forward only once. Data-only states (card, encrypted result) have
 * no actions and just carry values.
 */
package app.state

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.cardkey.EncryptedCardData
import app.emv.response.ServerResponse
import app.emv2.EmvApplication
import app.state3.StateHolder
import app.state3.StateVersion
import com.ixvaza.reader.model.card.CardData
import operation.Operation
import org.joda.time.DateTime
import reader.error.ReaderError
import reader.error.ReaderErrorType

/**
 * Each instance has its own active flag; subclasses share only the helper logic, not the flag.
 */
sealed class ReaderState(val version: StateVersion) :

    StateHolder<LiveData<Operation<ReaderError, ReaderState>>> {
    override val state: StateVersion
        get() = version


    /**
     * Starts true, and the action methods set it to false when their lambda runs.
     */
    private var active = true

    // Once the state has been consumed, every further call gets an InvalidOperationForCurrentState error.
    internal fun runIfActive(func: () -> LiveData<Operation<ReaderError, ReaderState>>): LiveData<Operation<ReaderError, ReaderState>> {
        // Built on every call, even when active, because it is also passed to selectIfActive along
        // with func.
        val errorResult = MutableLiveData<Operation<ReaderError, ReaderState>>(
            Operation.Error(
                ReaderError(
                    ReaderErrorType.InvalidOperationForCurrentState
                )
            )
        )
        // If the state is inactive, the error is returned at once and func is never passed on.
        return if (active) selectIfActive(errorResult, func) else errorResult
    }

    /**
     * Internal, so code in the same module can reactivate a state as well as deactivate it.
     */
    internal fun setActive(b: Boolean) {
        active = b
    }

    sealed class VersionedReaderState(version: StateVersion) : ReaderState(version) {
        /**
         * this::class resolves to the runtime subclass, so a CardState prints as "CardState", not
         * "VersionedReaderState".
         */
        override fun toString(): String = this::class.simpleName.toString()

        class CardState(version: StateVersion, val card: CardData) : VersionedReaderState(version)

        class ReaderResultState(
            version: StateVersion, val result: EncryptedCardData?
        ) : VersionedReaderState(version)
    }

    class EmvAppSelectionState(
        version: StateVersion, val availableEmvApps: List<EmvApplication>,
        private val mSelectEmvApp: (EmvApplication) -> LiveData<Operation<ReaderError, ReaderState>>
    ) :
        ReaderState(version) {


        /**
         * This action can succeed only once, because the lambda clears the active flag.
         */
        fun selectEmvApp(emvApp: EmvApplication) = runIfActive {
            // The flag is cleared before the callback runs, so even a call made from inside the
            // callback gets the InvalidOperationForCurrentState error.
            setActive(false)
            mSelectEmvApp.invoke(emvApp)
        }
    }


    class OnlineResultState(
        version: StateVersion, val card: CardData, val dateTime: DateTime,
        private val mContinueWithOnlineResult: (ServerResponse) -> LiveData<Operation<ReaderError, ReaderState>>
    ) :
        ReaderState(version) {

        /**
         * Gives a readable name here, since ReaderState itself does not override toString.
         */
        override fun toString(): String = OnlineResultState::class.simpleName.toString()


        /**
         * Uses the same one-time rule as selectEmvApp, so a second server response gets the error
         * result.
         */
        fun continueWithOnlineResult(readerResponse: ServerResponse) =
            runIfActive {
                // Deactivates the state before the callback, so any call made during the callback
                // is rejected.
                setActive(false)
                mContinueWithOnlineResult.invoke(readerResponse)
            }
    }


}
