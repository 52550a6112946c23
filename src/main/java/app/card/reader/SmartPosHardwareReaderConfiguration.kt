/*
 * Groups the collaborators a smart POS hardware reader is built from into one data class, so
 * equality, copy and destructuring come from its eight constructor properties.
 */
package app.card.reader

import app.coroutine.AppCoroutineScope
import app.logging.LogContextFactory
import money.MoneyConverter
import pin.PinDecider
import pin.dialog.PinCommand
import app.resource.ResourceSource
import com.ixvaza.reader.selderix.configuration.ConfigurationParser

data class SmartPosHardwareReaderConfiguration(
  val moneyConverter: MoneyConverter,
  val smartPosConnection: ServiceConnection2,
  val coroutineScope: AppCoroutineScope,
  val configurationParser: ConfigurationParser,
  val readerConfigFileWrapper: ResourceSource,
  val logContextFactory: LogContextFactory,
  val pinKeyboardConfiguration: PinCommand,
  val pinDecider: PinDecider,
)
