/*
 * Runs a reader connection step that may need an enablement token from the caller. Reading
 * connectState checks the reader's enablement state. If no work is needed, the config result comes
 * back at once. Otherwise a flow held at Loading is returned, and an EnablementTokenRequiredState
 * is posted on getResults. The caller answers through that state's callback, and
 * onEnablementTokenProvided then feeds the pending flow. It forwards either the config result or a
 * disconnect that ends in an error.
 */
package app.reader

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import connectreader.ConnectConfigurableReader as ConfigurableReader
import app.enablement.EnablementTokenResult
import reader.error.ReaderError
import reader.error.ReaderErrorType
import app.livedata.forwardTo
import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.once.OnceFunction
import operation.Operation
import operation.flatMapError
import operation.recoverErrorWith
import operation.transformSuccess
import reader.config.ConfigurableReader as ReaderConfigResult
import app.state.EnablementState
import connectsession.ConnectSession as ReaderStep
import app.transaction4.TransactionState.EnablementTokenRequiredState
import app.state3.Version

internal class RequireEnablementTokenReaderStep(
  private val mIsTxAborted: () -> Boolean,
  private val version: Version,
  private val connectConfigurableReader: ConfigurableReader,
  private val logContextFactory: LogContextFactory,
) : ReaderStep {
  private val logger: BufferedLogContext =
    logContextFactory.createForLevel("RequireEnablementTokenReaderStepImpl", LogLevel.Info, "------------------")
  /**
   * Observers of getResults receive one EnablementTokenRequiredState each time a token is
   * requested.
   */
  private val results: MutableLiveData<EnablementTokenRequiredState> = MutableLiveData()

  override fun getResults(): LiveData<EnablementTokenRequiredState> = results

  /**
   * The getter runs on every read. Each read queries enablementState again, and for
   * WithEnablementToken it starts a new request and posts a new state.
   */
  override val connectState: LiveData<Operation<ReaderError, ReaderConfigResult>>
    get() =
      when (val enablementState = connectConfigurableReader.enablementState()) {
        is EnablementState.WithEnablementToken -> requireEnablementToken(enablementState)
        is EnablementState.NoOp -> MutableLiveData<Operation<ReaderError, ReaderConfigResult>>(
          Operation.Success(connectConfigurableReader.configResult())
        )
      }

  override fun requiresEnablement(): Boolean = true

  // Disconnects the reader and always ends with the given error.
  private fun buildReaderErrorFlow(readerError: ReaderError): LiveData<Operation<ReaderError, ReaderConfigResult>> {
    logger.start("disconnect") {
      withLowerChild { logMessage("ReaderError: $readerError") }
    }
    // The disconnect's own error is only logged. The caller sees the original readerError whether
    // or not the disconnect succeeds.
    return connectConfigurableReader.configResult().reader.disconnect().recoverErrorWith { disconnectError ->
      logger.start("disconnect-mapWhenError") {
        withLowerChild {
          logMessage("ReaderError disconnect: $disconnectError")
          logMessage("ReaderError return: $readerError")
        }
      }
      Operation.Error(readerError)
    }.transformSuccess {
      Operation.Error(readerError)
    }
  }

  /**
   * The returned flow stays at Loading until the callback wrapped in OnceFunction is invoked. That
   * callback then forwards the outcome into this same MediatorLiveData.
   */
  fun requireEnablementToken(enablementState: EnablementState.WithEnablementToken):
    LiveData<Operation<ReaderError, ReaderConfigResult>> {
      logger.start("onRequireEnablementToken") {
        withLowerChild { logMessage("ReaderConnectResult: $enablementState") }
      }
      return MediatorLiveData<Operation<ReaderError, ReaderConfigResult>>().also { resultFlow ->
        resultFlow.value = Operation.Loading()
        results.value = EnablementTokenRequiredState(
          mIsTxAborted,
          OnceFunction(version) { enablementTokenResult ->
            onEnablementTokenProvided(enablementTokenResult, enablementState, resultFlow)
          },
          logContextFactory
        )
      }
  }

  /**
   * Rejected ends in EnablementTokenNotGiven with the caller's reason. A non-empty token is handed
   * to continueWithToken; on success the reader's config result is emitted, and on error the
   * reader is disconnected and that error is returned.
   */
  fun onEnablementTokenProvided(
    enablementTokenResult: EnablementTokenResult,
    enablementState: EnablementState.WithEnablementToken,
    resultFlow: MediatorLiveData<Operation<ReaderError, ReaderConfigResult>>,
  ) {
    logger.start("onEnablementTokenProvided") {
      withLowerChild { logMessage("EnablementTokenResult: $enablementTokenResult") }
    }
    resultFlow.forwardTo(
      when (enablementTokenResult) {
        is EnablementTokenResult.Rejected ->
          buildReaderErrorFlow(ReaderError(
            ReaderErrorType.EnablementTokenNotGiven,
            enablementTokenResult.reason,
          ))
        is EnablementTokenResult.Token -> when {
          // An empty string such as "" counts as no token. It takes the else branch and
          // disconnects with an EnablementTokenNotGiven error.
          enablementTokenResult.value.isNotEmpty() ->
            enablementState.continueWithToken(enablementTokenResult.value).transformSuccess {
              Operation.Success(connectConfigurableReader.configResult())
            }.flatMapError { readerError ->
              buildReaderErrorFlow(readerError)
            }
          else -> buildReaderErrorFlow(ReaderError(
            ReaderErrorType.EnablementTokenNotGiven,
            "Enablement token is empty",
          ))
        }
      }
    )
  }

  companion object
}
