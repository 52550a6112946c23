package pos.reader

import app.config.TransactionConfig

/**
 * Reader as seen by the transaction layer. Priority ranks readers against each other.
 */
interface Device {
    val id: DeviceId
    val name: String
    val model: ReaderModel
    val priority: ReaderRank
    val capabilities: TransactionConfig
}
