package gardazo.result

/**
 * The card entries the device waits for.
 */
enum class GardazoReadMode {
    /**
     * A combined mode lets any of its listed entries end the wait.
     */
    SwipeTapInsert,
    SwipeInsert,
    Swipe,
    Insert,
    Tap,
    TapInsert
}

/**
 * The name the QPOS adapter gives the read mode.
 */
typealias GardazoCardTradeMode = GardazoReadMode

/**
 * The name the Albelor adapter gives the read mode.
 */
typealias TradeMode = GardazoReadMode
