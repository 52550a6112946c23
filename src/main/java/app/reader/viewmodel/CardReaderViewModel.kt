package app.reader.viewmodel

import androidx.lifecycle.x_2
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
   * The result is observed through x_2 and reports failure as TransactionAckError.
   */
  fun disconnect(): x_2<Operation<TransactionAckError, Unit>>

  /**
   * Both arguments may be null.
   */
  fun confirm(
    failureReason: FailureReason?,
    encryptedCardData: EncryptedCardData?
  ): x_2<Operation<TransactionAckError, Unit>>

  /**
   * Reader failures come back as ReaderError, success as TransactionProcessorResult.
   */
  fun processCard(
    cardData: CardData,
    device: Device,
    readerInfo: ReaderInfo
  ): x_2<Operation<ReaderError, TransactionProcessorResult>>
}
