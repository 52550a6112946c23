package app.bridge

import android.content.Context

/**
 * The [Bridge] over the application context.
 */
class BridgeImpl(private val context: Context) : Bridge
