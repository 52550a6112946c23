package gardazo.result

/**
 * Card-read outcomes that carry no card: the device's reason for not reading one.
 */
enum class GardazoTradeError {
    NoResponse,
    /**
     * None is a value of its own, distinct from a null error.
     */
    None,
    BadSwipe,
    Terminated,
    TryAgain,
    NfcDeclined,
    NotIcc,
    Other,
    TryAnotherInterface,
    CardNotSupported,
    PleaseSeePhone
}

/**
 * The name the QPOS adapter gives the trade error.
 */
typealias PosCommand = GardazoTradeError

/**
 * The name the Albelor adapter gives the trade error.
 */
typealias PinStatus = GardazoTradeError
