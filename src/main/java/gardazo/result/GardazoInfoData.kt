/*
 * Immutable device status snapshot in which every field is nullable, so callers must handle absent
 * values.
 */
package gardazo.result

data class GardazoInfoData(
    val firmware: String?,
    val hardwareVersion: String?,
    val bootloaderVersion: String?,
    val isCharging: Boolean?,
    val batteryLevel: Int?,
    val isEnablementTokenRequired: Boolean?
)
