/*
 * Reads the PinTextStore display name from Android string resources.
 */
package app.reader.pos

import android.content.Context
import com.dalraria.fudo_mobile_app_v3.R.string as StringResources

class ResourceDisplayNameProvider(
    private val context: Context,
) : PinTextStore {
    /**
     * Resolved through the Context on every read, not cached.
     */
    override val displayName: String
        get() = context.getString(StringResources.display_name)
}
