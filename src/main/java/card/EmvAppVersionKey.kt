package card

import app.card.AppVersionKey

/**
 * An application the reader keys by its id and version code.
 */
class EmvAppVersionKey internal constructor(key: AppVersionKey) : EmvApp(key.app, key.appName) {
    /**
     * Read once at construction and kept as an Int, apart from the key.
     */
    val code: Int = key.code
}
