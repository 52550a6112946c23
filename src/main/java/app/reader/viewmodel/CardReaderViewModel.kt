/*
 * Declares the reader view model's operations. Each returns LiveData of an Operation typed by an
 * error type and a result type.
 */
package app.reader.viewmodel

import androidx.lifecycle.LiveData
import app.cardkey.EncryptedCardData
import app.device2.Device
import app.reader.info.ReaderInfo
import app.transaction3.TransactionProcessorResult
import com.ixvaza.reader.model.card.CardData
import operation.Operation
import payment.transaction.FailureReason
import payment.transaction.ReaderError
import payment.transaction.TransactionAckError

interface CardReaderViewModel {
  /**
   * The result is observed through LiveData and reports failure as TransactionAckError.
   */
  fun disconnect(): LiveData<Operation<TransactionAckError, Unit>>

  /**
   * Both the failure reason and the encrypted card data may be null. The result type matches
   * disconnect's.
   */
  fun confirm(
    failureReason: FailureReason?,
    encryptedCardData: EncryptedCardData?
  ): LiveData<Operation<TransactionAckError, Unit>>

  /**
   * Card processing reports failure as ReaderError and success as a TransactionProcessorResult.
   */
  fun processCard(
    cardData: CardData,
    device: Device,
    readerInfo: ReaderInfo
  ): LiveData<Operation<ReaderError, TransactionProcessorResult>>
}
