package gardazo.result

/**
 * Outcome of an EMV configuration update, with the part that failed.
 */
enum class EmvUpdateStatus {
    /**
     * AlbeLorCardReader treats only this value as success; every other one fails preparing.
     */
    UpdateSuccess,
    UpdateFail,
    UpdateEmvAidFail,
    UpdateEmvCapkFail,
    UpdateEmvTerminalCfgFail,
    UpdateEmvAdditionalAidFail
}
