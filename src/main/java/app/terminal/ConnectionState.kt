/*
 * Turns the card reader's ReaderState into nested string-keyed maps. stateToMap picks a state
 * label and then calls one of the builders: connectedInfo adds an "info" map on top of
 * deviceInfo's "device" map, and connectedReadCard or connectedWaitingCards extend connectedInfo
 * with read-mode keys. Maps are joined with +, and their keys ("state", "device", "info",
 * "readCardMode", "readCardModes") never collide. The functions keep no state between calls.
 */
package app.terminal

import pos.reader.Device
import pos.reader.ReaderState

/**
 * stateToMap writes these names as literal strings instead of using the constants, so renaming a
 * constant does not change the maps it produces.
 */
enum class ConnectionState {
    Connected,
    ConnectedIdle,
    ConnectedProcessing,
    ConnectedProcessingCard,
    ConnectedProcessingPin,
    ConnectedUpdatingConfiguration,
    ConnectedWaitingForCard,
    Connecting,
    NotConnected;

    companion object {
        /**
         * Numeric and enum values are turned into strings, but id, serial, hardwareVersion,
         * firmware and isCharging are passed through as they are.
         */
        fun connectedInfo(deviceId: String, state: ReaderState.ReaderInfoState): Map<String, Any> {
            val information = state.readerInfo
            val id = information.id
            val model = information.model.toString()
            val serialNumber = information.serial
            val hardwareVersion = information.hardwareVersion
            val firmware = information.firmware
            val percentage = information.batteryPercentage.toString()
            val isCharging = information.isCharging
            return deviceInfo(deviceId, state.device) + mapOf(
                "info" to mapOf(
                    "id" to id,
                    "model" to model,
                    "serial" to serialNumber,
                    "hardwareVersion" to hardwareVersion,
                    "firmware" to firmware,
                    "batteryPercentage" to percentage,
                    "isCharging" to isCharging
                )
            )
        }

        /**
         * Reuses connectedInfo and adds the name of the single active read mode.
         */
        fun connectedReadCard(
            deviceId: String,
            state: ReaderState.ReaderInfoState.CardReadState
        ): Map<String, Any> {
            return connectedInfo(deviceId, state) + mapOf(
                "readCardMode" to state.cardReadMode
                    .name
            )
        }

        /**
         * Lists the name of every read mode the reader is waiting on, in the order
         * state.readCardModes gives them.
         */
        fun connectedWaitingCards(deviceId: String, state: ReaderState.ReaderInfoState.MultiModeReadState): Map<String, Any> {
            val cardEntryTypes = state.readCardModes
                .map { it.name }
            return connectedInfo(deviceId, state) + mapOf("readCardModes" to cardEntryTypes)
        }

        /**
         * deviceId is the caller's own identifier for the device, stored as "id", while the
         * reader's own id goes under "rawId".
         */
        fun deviceInfo(deviceId: String, device: Device): Map<String, Any> {
            return mapOf(
                "device" to mapOf(
                    "id" to deviceId,
                    "rawId" to device.id.toString(),
                    "name" to device.name,
                    "strength" to device.strength.toString(),
                    "type" to device.type.name
                )
            )
        }

        /**
         * The deviceId!! in each connected or connecting branch throws NullPointerException when
         * deviceId is null, so only IdleState may be passed with a null id.
         */
        fun stateToMap(deviceId: String?, state: ReaderState): Map<String, Any> {
            // Branches are tested in order, so each subtype must come before its parent:
            // CardReadRequest and CardReadResult before CardReadState, and all of them before
            // ReaderInfoState. For example, a CardReadResult with id "d1" gives state
            // "ConnectedProcessingPin" plus the device, info and readCardMode keys. If the order
            // changed, the general labels would hide the specific ones.
            val answer = when (state) {
                is ReaderState.ReaderInfoState.ReaderReady -> {
                    mapOf("state" to "ConnectedIdle") + connectedInfo(deviceId!!, state)
                }

                is ReaderState.ReaderInfoState.CardReadState.CardReadRequest -> {
                    mapOf("state" to "ConnectedProcessingCard") + connectedReadCard(deviceId!!, state)
                }

                is ReaderState.ReaderInfoState.CardReadState.CardReadResult -> {
                    mapOf("state" to "ConnectedProcessingPin") + connectedReadCard(deviceId!!, state)
                }

                is ReaderState.ReaderInfoState.CardReadState -> {
                    mapOf("state" to "ConnectedProcessing") + connectedReadCard(deviceId!!, state)
                }

                is ReaderState.ReaderInfoState.ReaderAttached -> {
                    mapOf("state" to "ConnectedUpdatingConfiguration") + connectedInfo(
                        deviceId!!,
                        state
                    )
                }

                is ReaderState.ReaderInfoState.MultiModeReadState -> {
                    mapOf("state" to "ConnectedWaitingForCard") + connectedWaitingCards(
                        deviceId!!,
                        state
                    )
                }

                is ReaderState.ReaderInfoState -> {
                    mapOf("state" to "Connected") + connectedInfo(deviceId!!, state)
                }

                is ReaderState.DeviceState -> {
                    mapOf("state" to "Connecting") + deviceInfo(deviceId!!, state.device)
                }

                is ReaderState.IdleState -> {
                    // The map for an idle reader has only the "state" key and no device data.
                    mapOf("state" to "NotConnected")
                }

                else -> {
                    throw IllegalArgumentException("Unknown transaction state")
                }
            }
            return answer
        }
    }
}
