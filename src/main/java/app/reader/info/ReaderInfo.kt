/*
 * Describes a card reader by serial, firmware, hardware version and model, with optional battery
 * and token-requirement data.
 */
package app.reader.info

import battery.BatteryInfo

data class ReaderInfo(
    val id: String? = null,
    val serial: String,
    val firmware: String,
    val hardwareVersion: String,
    val model: ReaderModel,
    val batteryInfo: BatteryInfo? = null,
    val isEnablementTokenRequired: Boolean? = null,
)
