package pos.reader

import app.config.TransactionConfig

/**
 * Reader as seen by the transaction layer. Strength ranks readers against each other.
 */
interface Device {
    val id: DeviceId
    val name: String
    val type: ReaderModel
    val strength: ReaderRank
    val configuration: TransactionConfig
}
