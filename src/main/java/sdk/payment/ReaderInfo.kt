/*
 * Describes a card reader: its identity, firmware, hardware, model and battery state.
 */
package sdk.payment

/**
 * id, batteryPercentage and isCharging are nullable, so each may be unknown.
 */
data class ReaderInfo(
        val id: String?,
        val firmware: String,
        val serial: String,
        val hardwareVersion: String,
        val model: ReaderModel,
        val batteryPercentage: Double?,
        val isCharging: Boolean?
) {
    override fun toString(): String {
        return "SDKReaderInfo(id=$id, firmware=$firmware, serial=$serial, hardwareVersion=$hardwareVersion, " +
                "model=$model, batteryPercentage=$batteryPercentage, isCharging=$isCharging)"
    }
}
