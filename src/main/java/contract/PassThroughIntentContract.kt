/*
 * Launches the caller's own Intent unchanged and returns the raw result code and returned Intent
 * packed into an a_2.
 */
package contract

import android.content.Context
import android.content.Intent
import d.a_2

public class PassThroughIntentContract : contract.ActivityResultContract<Intent, a_2>() {
    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): a_2 {
        return a_2(resultCode, intent)
    }

    companion object
}
