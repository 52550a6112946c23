package card

import app.card.AppNameKey

/**
 * An application the reader keys by its id and name.
 */
class EmvAppNameKey internal constructor(key: AppNameKey) : EmvApp(key.app, key.appName)
